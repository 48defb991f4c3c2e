/*
 * Extends the shared handler callbacks with a login success signal and a failure message.
 */
package com.norrato.cribbage.client;

public interface LoginHandler extends BaseHandler {
    void loggedIn();

    void loginFailed(String message);
}
