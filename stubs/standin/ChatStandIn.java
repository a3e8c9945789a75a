/*
 * Runs a loopback TCP server on Apache MINA that decodes wpcf frames and serves the app's chat
 * traffic from the shared StandInData, whose monitor also guards this class's maps, so the MINA
 * handlers, getBag, getSent and drop all run under synchronized (data). Each frame goes through
 * received: LOGIN binds the session to a user in online, PING gets a PONG, and a MESSAGE from a
 * logged-in session is first recorded in sent. That message is then answered by answer as a REPLY
 * with the same message id, or taken as a bag acknowledgement, a login-ready signal or a read
 * receipt, or else relayed through deliver. deliver writes a PUSH to an online session; for an
 * offline user it queues frames that are not chat messages in waiting, and it folds chat messages
 * into a ToClientBigBagMsgMessageDto in bags, keyed by toType + toId + receiver. handOver replays
 * both after LoginReadyMessage, and a bag leaves bags only when its ToClientBigBagMsgRespMessage
 * arrives.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.base.wpcf.WpcfCodec;
import com.selmelia.base.wpcf.WpcfCodec.Frame;
import com.selmelia.base.wpcf.util.SecurityUtils;
import com.selmelia.base.wpcf.util.UUIDUtils;

import net.quatenex.weixinserver.dto.ToClientBigBagMsgMessageDto;
import net.quatenex.weixinserver.enums.MsgType;
import net.quatenex.weixinserver.enums.ToType;
import net.quatenex.weixinserver.message.GroupExitMessage;
import net.quatenex.weixinserver.message.LoginReadyMessage;
import net.quatenex.weixinserver.message.ToClientBigBagMsgMessage;
import net.quatenex.weixinserver.message.ToClientMsgMessage;
import net.quatenex.weixinserver.message.common.AbstractMessage;
import net.quatenex.weixinserver.message.common.BagMsgMessage;
import net.quatenex.weixinserver.message.common.HttpTypeRequest;
import net.quatenex.weixinserver.message.httptype.ChatStatusMessage;
import net.quatenex.weixinserver.message.httptype.FromClientMsgReaded;
import net.quatenex.weixinserver.message.httptype.GroupCreateVerisonII;
import net.quatenex.weixinserver.message.httptype.GroupDetailVersionII;
import net.quatenex.weixinserver.message.httptype.GroupMasterChange;
import net.quatenex.weixinserver.message.httptype.GroupReleasedMessage;
import net.quatenex.weixinserver.message.httptype.ToClientMsgStatusMessage;
import net.quatenex.weixinserver.message.httptype.resp.ChatStatusRespMessage;
import net.quatenex.weixinserver.message.httptype.resp.GroupCreateVerisonIIResp;
import net.quatenex.weixinserver.message.httptype.resp.GroupDetailVersionIIResp;
import net.quatenex.weixinserver.message.httptype.resp.GroupMasterChangeResp;
import net.quatenex.weixinserver.message.httptype.resp.GroupReleasedRespMessage;
import net.quatenex.weixinserver.message.resp.GroupExitRespMessage;
import net.quatenex.weixinserver.message.resp.ToClientBigBagMsgRespMessage;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's chat server ("weixinserver"), on Apache MINA with the wpcf frames (WpcfCodec), its state
 * in memory from StandInData. A login needs the user's ticket as token; a second login of the same user kicks the
 * first out. Requests (GroupDetailVersionII, GroupCreateVerisonII, GroupExitMessage, GroupMasterChange,
 * ChatStatusMessage, GroupReleasedMessage) are answered from the groups with their reply (same message id), and
 * the affected members get a NOTICE ToClientMsgMessage ("0#", "4#", "5#{code}") as the app reads them.
 * FromClientMsgReaded goes to the sender as a ToClientMsgStatusMessage. Any other message with a user name (or a
 * group id: its members) is relayed to that user as a push. Pushes for a user who is offline wait until his
 * LoginReadyMessage: chat messages in one ToClientBigBagMsgMessage per conversation, kept (and counted) in a
 * ToClientBigBagMsgMessageDto until its ToClientBigBagMsgRespMessage arrives, so an unanswered bag goes again at
 * the next login. Answers from the app (commands with bit 31 set) are taken and not relayed. Every message a user
 * sent is kept (getSent), and drop closes a user's connection as a network failure would.
 */
public class ChatStandIn {

    private static final String USER = "standin.user";

    private final StandInData data;
    private final Map<String, IoSession> online = new HashMap<String, IoSession>();
    private final Map<String, List<Frame>> waiting = new HashMap<String, List<Frame>>();
    private final Map<String, List<Frame>> sent = new HashMap<String, List<Frame>>();
    private final Map<String, ToClientBigBagMsgMessageDto> bags =
            new LinkedHashMap<String, ToClientBigBagMsgMessageDto>();
    private NioSocketAcceptor acceptor;

    public ChatStandIn(StandInData data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        ChatStandIn chat = new ChatStandIn(StandInData.load());
        int port = chat.start(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        System.out.println("Chat stand-in at 127.0.0.1:" + port);
    }

    /** Starts listening (0: a free port) and gives back the port. */
    public int start(int port) throws IOException {
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new WpcfCodec()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                synchronized (data) {
                    received(session, (Frame) message);
                }
            }

            @Override
            public void sessionClosed(IoSession session) {
                synchronized (data) {
                    online.remove(session.getAttribute(USER), session);
                }
            }
        });
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return acceptor.getLocalAddress().getPort();
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose();
    }

    /** The offline bag of a conversation (toId: the other user or the group) kept for a user, or null. */
    public ToClientBigBagMsgMessageDto getBag(int toType, String toId, String userId) {
        synchronized (data) {
            return bags.get(toType + toId + userId);
        }
    }

    /** The messages the user sent so far, in order. */
    public List<Frame> getSent(String userId) {
        synchronized (data) {
            List<Frame> frames = sent.get(userId);
            return frames == null ? new ArrayList<Frame>() : new ArrayList<Frame>(frames);
        }
    }

    /** Closes the user's connection without a word, as a lost network does. */
    public void drop(String userId) {
        synchronized (data) {
            IoSession s = online.remove(userId);
            if (s != null) {
                s.closeNow();
            }
        }
    }

    private void received(IoSession s, Frame f) {
        String me = (String) s.getAttribute(USER);
        if (f.type == WpcfCodec.LOGIN) {
            login(s, f);
        } else if (f.type == WpcfCodec.PING) {
            s.write(new Frame(WpcfCodec.PONG, null, 0, null, null, null));
        } else if (me != null && f.type == WpcfCodec.MESSAGE) {
            if (!sent.containsKey(me)) {
                sent.put(me, new ArrayList<Frame>());
            }
            sent.get(me).add(f);
            AbstractMessage m = AbstractMessage.fromBytes(f.command, f.body);
            AbstractMessage reply = f.command < 0 ? null : answer(me, m);
            if (reply != null) {
                s.write(new Frame(WpcfCodec.REPLY, f.messageId, reply.getCommand(), null, null, reply.getBytes()));
            } else if (m instanceof ToClientBigBagMsgRespMessage) {
                ToClientBigBagMsgRespMessage r = (ToClientBigBagMsgRespMessage) m;
                bags.remove(r.getToType() + r.getToId() + me);
            } else if (m instanceof LoginReadyMessage) {
                handOver(me, s);
            } else if (m instanceof FromClientMsgReaded) {
                JSONObject p = JSON.parseObject(((FromClientMsgReaded) m).getParamsJson());
                String to = (String) p.remove("userId");
                deliver(to, UUIDUtils.createId(), new ToClientMsgStatusMessage(p.toJSONString()));
            } else if (f.command >= 0 && !f.name.isEmpty()) {
                JSONObject group = data.group(f.name);
                for (String to : group == null ? Collections.singletonList(f.name) : memberIds(group)) {
                    if (!to.equals(me)) {
                        deliver(to, f.messageId, f.command, f.body, m);
                    }
                }
            }
        }
    }

    private void login(IoSession s, Frame f) {
        JSONObject user = data.user(f.name);
        if (user == null || !f.text.equals(user.getString("ticket"))) {
            s.write(new Frame(WpcfCodec.LOGIN_RESP, null, 0, null, "wrong user or token", null));
            s.closeOnFlush();
            return;
        }
        s.setAttribute(USER, f.name);
        IoSession old = online.put(f.name, s);
        if (old != null && old != s) {
            old.write(new Frame(WpcfCodec.KICK, null, 0, null, null, null));
            old.closeOnFlush();
        }
        s.write(new Frame(WpcfCodec.LOGIN_RESP, null, 1, null, null, null));
    }

    /** The reply to a request handled here, the state changed as it asks; null for other messages. */
    private AbstractMessage answer(String me, AbstractMessage m) {
        if (m instanceof GroupExitMessage) {
            GroupExitMessage exit = (GroupExitMessage) m;
            JSONObject g = data.group(exit.getGroupId());
            JSONObject row = g == null ? null : member(g, exit.getUserId());
            if (row == null || !exit.getUserId().equals(me) && !me.equals(g.getString("adminId"))) {
                return new GroupExitRespMessage(false, g == null ? "" : hash(g));
            }
            g.getJSONArray("members").remove(row);
            touch(g);
            if (!exit.getUserId().equals(me)) {
                List<String> to = memberIds(g);
                to.add(exit.getUserId());
                notice(g, me, to, "0#" + exit.getUserId());
            }
            return new GroupExitRespMessage(true, hash(g));
        }
        Object params = m instanceof HttpTypeRequest ? JSON.parse(((HttpTypeRequest) m).getParamsJson()) : null;
        if (!(params instanceof JSONObject)) {
            return null;
        }
        JSONObject p = (JSONObject) params;
        JSONObject g = data.group(p.getString("groupId"));
        if (m instanceof GroupDetailVersionII) {
            return new GroupDetailVersionIIResp(groupDetail(me, g, p).toJSONString());
        } else if (m instanceof GroupCreateVerisonII) {
            return new GroupCreateVerisonIIResp(groupCreate(me, g, p).toJSONString());
        }
        boolean admin = g != null && me.equals(g.getString("adminId"));
        String refused = g == null ? "该群已解散" : "只有群主可以这样做";
        if (m instanceof GroupMasterChange) {
            JSONObject target = admin ? member(g, p.getString("targetId")) : null;
            if (target != null) {
                g.put("adminId", p.getString("targetId"));
                target.put("chatForbidden", 0);
                target.put("canWriteTopic", 1);
                notice(g, me, others(g, me), "4#" + p.getString("targetName") + "#" + p.getString("targetId"));
            }
            return new GroupMasterChangeResp(result(target != null, target != null ? "" : refused).toJSONString());
        } else if (m instanceof ChatStatusMessage) {
            if (admin) {
                forbid(g, me, p.getString("allowIds"), 0);
                forbid(g, me, p.getString("forbidIds"), 1);
            }
            return new ChatStatusRespMessage(result(admin, admin ? "" : refused).toJSONString());
        } else if (m instanceof GroupReleasedMessage) {
            if (admin) {
                data.list("groups").remove(g);
                notice(g, me, others(g, me), "5#{\"code\":\"P04\"}");
            }
            return new GroupReleasedRespMessage(result(admin, admin ? "" : refused).toJSONString());
        }
        return null;
    }

    /** The group's details as JsonRespHandleUtils.handleGroupDetailVersionIIResp reads them. */
    private JSONObject groupDetail(String me, JSONObject g, JSONObject p) {
        if (g == null) {
            return result(true, "该群已解散").fluentPut("isDeleted", 1);
        }
        JSONObject mine = member(g, me);
        JSONArray forbidden = new JSONArray();
        JSONArray remarks = new JSONArray();
        for (JSONObject row : StandInData.rows(g.getJSONArray("members"))) {
            if (row.getIntValue("chatForbidden") == 1) {
                forbidden.add(row.getString("userId"));
            }
            String remark = row.getString("remarkName");
            if (remark != null && !remark.isEmpty()) {
                remarks.add(new JSONObject().fluentPut("userId", row.getString("userId"))
                        .fluentPut("remarkName", remark));
            }
        }
        String hash = hash(g);
        long stamp = Math.max(1, g.getLongValue("updateTime"));
        return result(true, mine == null ? "" : "你已在群中").fluentPut("isDeleted", 0)
                .fluentPut("groupName", g.getString("name")).fluentPut("createId", g.getString("adminId"))
                .fluentPut("isHigher", 1).fluentPut("summary", g.getString("summary"))
                .fluentPut("icon", g.getString("avatarUrl")).fluentPut("admit", mine == null ? 1 : 0)
                .fluentPut("allowSendTopic", mine == null ? 0 : mine.getIntValue("canWriteTopic"))
                .fluentPut("isHashUpdate", hash.equals(p.getString("memberHash")) ? 0 : 1).fluentPut("memberHash", hash)
                .fluentPut("memberIds", memberIds(g)).fluentPut("forbiddenIds", forbidden)
                .fluentPut("isRemarkUpdate", p.getLongValue("updateTime") < stamp ? 1 : 0)
                .fluentPut("memberRemarkName", remarks)
                .fluentPut("lastUpdateTime", stamp);
    }

    /** A new group (isNew 1) of the requester and memberIds, or memberIds added to the group. */
    private JSONObject groupCreate(String me, JSONObject g, JSONObject p) {
        List<String> ids = new ArrayList<String>(p.getJSONArray("memberIds").toJavaList(String.class));
        if (p.getIntValue("isNew") == 1) {
            g = new JSONObject().fluentPut("id", UUIDUtils.createId()).fluentPut("name", p.getString("groupName"))
                    .fluentPut("adminId", me).fluentPut("avatarUrl", "").fluentPut("summary", "")
                    .fluentPut("members", new JSONArray());
            data.list("groups").add(g);
            ids.add(0, me);
        } else if (g == null) {
            return result(false, "该群已解散");
        }
        for (String id : ids) {
            if (data.user(id) != null && member(g, id) == null) {
                g.getJSONArray("members").add(new JSONObject().fluentPut("userId", id).fluentPut("remarkName", "")
                        .fluentPut("chatForbidden", 0).fluentPut("isAdd", 0).fluentPut("canWriteTopic", 1));
            }
        }
        touch(g);
        return result(true, "").fluentPut("groupId", g.getString("id")).fluentPut("memberIds", others(g, me));
    }

    /** Mutes (1) or unmutes (0) the comma-joined members, telling each of them. */
    private void forbid(JSONObject g, String me, String ids, int forbidden) {
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            JSONObject row = member(g, id.trim());
            if (row != null) {
                row.put("chatForbidden", forbidden);
                String code = forbidden == 1 ? "P02" : "P03";
                notice(g, me, Collections.singletonList(row.getString("userId")), "5#{\"code\":\"" + code + "\"}");
            }
        }
    }

    /** Hands a user who logged in what waited for him: pushes, then one bag per conversation. */
    private void handOver(String me, IoSession s) {
        List<Frame> frames = waiting.remove(me);
        for (Frame f : frames == null ? Collections.<Frame>emptyList() : frames) {
            s.write(f);
        }
        for (ToClientBigBagMsgMessageDto dto : bags.values()) {
            if (me.equals(dto.getToUserId())) {
                dto.setMessageId(UUIDUtils.createId());
                dto.addSendCount();
                dto.setSendTime(new Date());
                ToClientBigBagMsgMessage bag = dto.getToClientBigBagMsgMessage();
                s.write(new Frame(WpcfCodec.PUSH, dto.getMessageId(), bag.getCommand(), null, null, bag.getBytes()));
            }
        }
    }

    private void deliver(String to, String messageId, AbstractMessage m) {
        deliver(to, messageId, m.getCommand(), m.getBytes(), m);
    }

    /** Pushes to the user, or keeps it while he is offline: a chat message in his bag of that conversation. */
    private void deliver(String to, String messageId, int command, byte[] body, AbstractMessage m) {
        IoSession s = online.get(to);
        if (s != null) {
            s.write(new Frame(WpcfCodec.PUSH, messageId, command, null, null, body));
        } else if (!(m instanceof ToClientMsgMessage)) {
            if (!waiting.containsKey(to)) {
                waiting.put(to, new ArrayList<Frame>());
            }
            waiting.get(to).add(new Frame(WpcfCodec.PUSH, messageId, command, null, null, body));
        } else {
            ToClientMsgMessage msg = (ToClientMsgMessage) m;
            boolean group = msg.getToType() == ToType.GROUP.getValue();
            String toId = group ? msg.getGroupId() : msg.getFromUserId();
            ToClientBigBagMsgMessageDto dto = bags.get(msg.getToType() + toId + to);
            List<BagMsgMessage> list = new ArrayList<BagMsgMessage>();
            if (dto != null) {
                list.addAll(dto.getToClientBigBagMsgMessage().getBagMsgs());
            }
            list.add(new BagMsgMessage(msg.getMsgId(), msg.getFromUserId(), msg.getMsgType(), msg.getContent(),
                    msg.getExt(), msg.getSendTime()));
            ToClientBigBagMsgMessage bag = new ToClientBigBagMsgMessage(msg.getToType(), toId, msg.getGroupMemberHash(),
                    msg.getGroupName(), list.size(), list);
            if (dto == null) {
                dto = new ToClientBigBagMsgMessageDto(bag, msg.getToType(), msg.getFromUserId(), msg.getGroupId(),
                        to, 1);
                bags.put(dto.getUniqueKey(), dto);
            } else {
                dto.setToClientBigBagMsgMessage(bag);
            }
        }
    }

    /** A group notice from the acting user, as a chat message to each of the users. */
    private void notice(JSONObject g, String from, List<String> to, String content) {
        String ext = new JSONObject().fluentPut("name", data.user(from).getString("name")).toJSONString();
        ToClientMsgMessage m = new ToClientMsgMessage(UUIDUtils.createId(), from, ToType.GROUP.getValue(),
                g.getString("id"), hash(g), g.getString("name"), MsgType.NOTICE.getValue(),
                content.getBytes(StandardCharsets.UTF_8), ext, new Date());
        for (String id : to) {
            deliver(id, UUIDUtils.createId(), m);
        }
    }

    private static JSONObject result(boolean success, String message) {
        return new JSONObject().fluentPut("success", success ? 1 : 0).fluentPut("message", message);
    }

    private static JSONObject member(JSONObject g, String userId) {
        for (JSONObject row : StandInData.rows(g.getJSONArray("members"))) {
            if (row.getString("userId").equals(userId)) {
                return row;
            }
        }
        return null;
    }

    private static List<String> memberIds(JSONObject g) {
        List<String> ids = new ArrayList<String>();
        for (JSONObject row : StandInData.rows(g.getJSONArray("members"))) {
            ids.add(row.getString("userId"));
        }
        return ids;
    }

    private static List<String> others(JSONObject g, String me) {
        List<String> ids = memberIds(g);
        ids.remove(me);
        return ids;
    }

    /** The members' hash: the md5 of their sorted ids. */
    private static String hash(JSONObject g) {
        String[] ids = memberIds(g).toArray(new String[0]);
        Arrays.sort(ids);
        return SecurityUtils.encodeByMD5(String.join(",", ids));
    }

    /** Marks a change of the members, so that the next detail request gets their remark names again. */
    private static void touch(JSONObject g) {
        g.put("updateTime", System.currentTimeMillis());
    }
}
