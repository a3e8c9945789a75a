/*
 * HttpTypeRequest subtype whose only addition is a fixed command code; both constructors simply
 * defer to the parent.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

public class GroupReleasedMessage  extends HttpTypeRequest{

	public GroupReleasedMessage(){
		super();
	}
	
	public GroupReleasedMessage(String paramsJson){
		super(paramsJson);
	}

	/**
	 * GroupReleasedRespMessage returns this same 5379 with the sign bit set.
	 */
	@Override
	public int getCommand() {
		return 5379;
	}
}
