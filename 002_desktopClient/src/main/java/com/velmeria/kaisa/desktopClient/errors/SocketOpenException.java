/*
 * IOException subtype with no message or cause of its own, told apart from other failures only by
 * its type.
 */
package com.velmeria.kaisa.desktopClient.errors;

import java.io.IOException;

public class SocketOpenException extends IOException {
}
