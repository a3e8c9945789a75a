/*
 * HttpTypeResponse subtype whose only addition is a fixed command code; the JSON constructor
 * passes the text to the parent.
 */
package net.quatenex.weixinserver.message.httptype.resp;

import net.quatenex.weixinserver.message.common.HttpTypeResponse;

public class GroupReleasedRespMessage  extends HttpTypeResponse{

	public GroupReleasedRespMessage(){
		super();
	}
	
	public GroupReleasedRespMessage(String returnJson){
		super(returnJson);
	}

	/**
	 * -2147478269 equals Integer.MIN_VALUE + 5379, which is GroupReleasedMessage's code with the
	 * sign bit set.
	 */
	@Override
	public int getCommand() {
		return -2147478269;
	}
}
