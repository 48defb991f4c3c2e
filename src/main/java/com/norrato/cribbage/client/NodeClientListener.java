/*
 * Callback that NodeClient reports to. It receives leveled debug text and peer-state changes,
 * replies to operations with their code, return code and typed parameters, and server events with
 * their code and parameters.
 */
package com.norrato.cribbage.client;

import com.norrato.cribbage.model.TypedHashMap;

/**
 * Receives what NodeClient gets from the game server: debug text, peer-state changes (the
 * NodeClient PEERSTATE_* values), replies to operations and server events.
 */
public interface NodeClientListener {
    void debugReturn(int level, String message);

    void onStatusChanged(int peerState);

    void onOperationResponse(byte operationCode, short returnCode, TypedHashMap<Byte, Object> params);

    void onEvent(byte eventCode, TypedHashMap<Byte, Object> params);
}
