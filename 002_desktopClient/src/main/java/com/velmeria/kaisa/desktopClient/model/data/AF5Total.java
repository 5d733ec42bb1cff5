/*
 * Lets an implementor report, through isTotal, whether it is a total.
 */
package com.velmeria.kaisa.desktopClient.model.data;

public interface AF5Total {

    public boolean isTotal();
}
