/*
 * JSON request carrying a circle list, encoded entirely by HttpTypeRequest.
 */
package net.quatenex.weixinserver.message.httptype;

import net.quatenex.weixinserver.message.common.HttpTypeRequest;

/**
 * 我的圈子列表，JSON {"circleList":[{id,name,logoPath,memberState}],"version"}
 */
public class CircleInfoMessage extends HttpTypeRequest {

    /**
     * The no-argument form lets AbstractMessage build its command map and decode bodies
     * reflectively.
     */
    public CircleInfoMessage() {
        super();
    }

    public CircleInfoMessage(String paramsJson) {
        super(paramsJson);
    }

    @Override
    public int getCommand() {
        return 5390;
    }
}
