/*
 * HttpTypeResponse subtype whose only addition is a fixed command code; the JSON constructor
 * passes the text to the parent.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

public class ChatStatusRespMessage extends HttpTypeResponse{
	
	public ChatStatusRespMessage(){
		super();
	}
	
	public ChatStatusRespMessage(String returnJson){
		super(returnJson);
	}

	/**
	 * -2147478270 equals Integer.MIN_VALUE + 5378, which is ChatStatusMessage's code with the sign
	 * bit set.
	 */
	@Override
	public int getCommand() {
		return -2147478270;
	}

}
