package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 *
 * This callback is used to receive information about the KeepAlive process of the linked session.
 *
 */
public interface KeepAliveListener extends Serializable {

    /**
     * Called when a keep alive exchange succeeded.
     */
    void onKeepAliveSuccessful();

    /**
     * Called when a keep alive exchange failed.
     * @param reason Reason of the failure
     */
    void onKeepAliveFail(String reason);
}
