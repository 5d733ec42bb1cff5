package com.velmeria.kaisa.functions;

import java.util.function.Function;

public class FunctionsExtension {

    /**
     * Оборачивает функцию с проверяемым исключением в Function, исключение пробрасывается как RuntimeException
     */
    public static <T, R> Function<T, R> wrap(CheckedFunction<T, R> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
