/*
 * A one-argument function whose apply may throw any exception.
 */
package com.velmeria.kaisa.functions;

@FunctionalInterface
public interface CheckedFunction<T, R> {
    R apply(T t) throws Exception;
}
