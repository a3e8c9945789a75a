/*
 * Holds one outgoing big-bag message together with its addressing (toType, sender, group,
 * receiver) and its delivery progress. The constructor fixes the message, addressing and sumCount.
 * sendCount starts at 0 and grows through addSendCount or setSendCount, while sendTime and
 * messageId stay null until they are set. getUniqueKey derives a string key from toType and the
 * ids, switching to groupId for group messages.
 */
package net.quatenex.weixinserver.dto;

import java.util.Date;

import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;

public class ToClientBigBagMsgMessageDto {

	private ToClientBigBagMsgMessage toClientBigBagMsgMessage;
	
	/**
	 * Total number of recipients, compared with sendCount to track progress.
	 */
	private int sumCount; //收件人数
	
	private int sendCount; //已发送数量
	private Date sendTime; //发送时间
	
	private int toType;
	
	private String fromUserId;
	
	private String groupId;
	
	private String messageId;
	
	private String toUserId;
	
	/**
	 * messageId and sendTime are left null and sendCount stays 0 here.
	 */
	public ToClientBigBagMsgMessageDto(
			ToClientBigBagMsgMessage toClientBigBagMsgMessage, int toType,
			String fromUserId, String groupId, String toUserId,int sumCount) {
		this.toClientBigBagMsgMessage = toClientBigBagMsgMessage;
		this.toType = toType;
		this.fromUserId = fromUserId;
		this.groupId = groupId;
		this.toUserId = toUserId;
		this.sumCount = sumCount;
	}

	public int getSendCount() {
		return sendCount;
	}

	public void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	/**
	 * Adds one per call and is not capped at sumCount.
	 */
	public void addSendCount() {
		this.sendCount ++;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setToClientBigBagMsgMessage(
			ToClientBigBagMsgMessage toClientBigBagMsgMessage) {
		this.toClientBigBagMsgMessage = toClientBigBagMsgMessage;
	}

	public ToClientBigBagMsgMessage getToClientBigBagMsgMessage() {
		return toClientBigBagMsgMessage;
	}

	public int getToType() {
		return toType;
	}

	public void setToType(int toType) {
		this.toType = toType;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getSumCount() {
		return sumCount;
	}

	public void setSumCount(int sumCount) {
		this.sumCount = sumCount;
	}
	
	/**
	 * Concatenates the parts without separators: toType 1, fromUserId "a" and toUserId "b" give
	 * "1ab", and a null field appends as "null".
	 */
	public String getUniqueKey() {
		String uniqueKey = new StringBuilder().
				append(toType).append(fromUserId).append(toUserId).toString();//toType+fromUserId+toUserId
		//如果是群发信息
		if(toType == ToType.GROUP.getValue()) {
			// For group messages groupId replaces fromUserId, so every sender in the same group
			// writing to the same receiver gets the same key.
			uniqueKey = new StringBuilder().
					append(toType).append(groupId).append(toUserId).toString();
		}
		return uniqueKey;
	}
}
