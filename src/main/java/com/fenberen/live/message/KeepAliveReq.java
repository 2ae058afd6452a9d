/*
 * Keep-alive request with no body of its own; all body handling comes from NeedResRequest.
 */
package com.fenberen.live.message;

import com.fenberen.live.message.base.MsgConstant;
import com.fenberen.live.message.base.NeedResRequest;

/**
 * LIVE_KEEALIVE_REQ
 */
public class KeepAliveReq extends NeedResRequest {
    @Override
    public int getCommand() {
        return MsgConstant.KEEP_ALIVE_CMD;
    }
}
