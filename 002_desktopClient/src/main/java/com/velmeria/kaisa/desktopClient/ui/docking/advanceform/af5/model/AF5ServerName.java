/*
 * Server variants that decide how AF5InstanceInfo fills its flags.
 */
package com.velmeria.kaisa.desktopClient.ui.docking.advanceform.af5.model;

public enum AF5ServerName {
    DEFAULT, LOGAV
}
