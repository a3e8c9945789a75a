/*
 * HttpTypeRequest subtype whose only addition is a fixed command code; both constructors simply
 * defer to the parent.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

public class ChatStatusMessage extends HttpTypeRequest{

	public ChatStatusMessage(){
		super();
	}
	
	public ChatStatusMessage(String paramsJson){
		super(paramsJson);
	}

	/**
	 * ChatStatusRespMessage returns this same 5378 with the sign bit set.
	 */
	@Override
	public int getCommand() {
		return 5378;
	}
}
