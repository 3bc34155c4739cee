/*
 * Reads --host, --port, --user and --password as pairs, then sets four ZangiWrapper callbacks
 * before register so that events, HTTP replies, call actions and disconnects are printed. It exits
 * with status 1 unless register returns 0. Each stdin line splits into at most three words, and a
 * missing word is reported as a missing argument rather than ending the loop. currentCall is
 * shared: the call callback sets it on an invite, the call command sets it to "call" plus the
 * current millis, and answer, decline and hangup read it.
 */
package standin;

/*
 * STAND-IN peer: a second user for trying the app against standin.Server. Signs in through the app's own
 * ZangiWrapper stand-in, prints every event it receives, answers chat messages with a delivery receipt, and reads
 * commands from stdin:
 *   send <to> <text>    chat message to a user or a roomUid      seen <msgId> <from>   seen receipt
 *   typing <to>         typing on (then off after 2 s)           status <user>         ask for a user's presence
 *   call <to> [out]     call (out = call out to a phone number)  answer | decline | hangup   on the current call
 *   http <path> [k=v...]  API request over signalling
 *   group <create|info|invite|leave|rename> <ZangiGroupChatJson>, e.g. group create {"roomUid":"r1","title":"T","members":["15550001002"]}
 *   quit
 * Options: --host 127.0.0.1 --port N --user 15550001002 --password pw
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Peer {
    static final ObjectMapper M = new ObjectMapper();
    static volatile String currentCall;

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1", user = null, password = null;
        int port = 5222;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        final String me = user;
        ZangiWrapper.setMsgCallBack(e -> {
            System.out.println("< " + e);
            if (e.getEventType() == RtmpEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE) {
                try {
                    JsonNode m = M.readTree(e.getMessage());
                    ZangiWrapper.sendDeliveryMessage(M.writeValueAsString(
                            M.createObjectNode().put("msgId", m.path("msgId").asText()).put("from", m.path("from").asText())));
                } catch (Exception ex) {
                    System.out.println("! " + ex);
                }
            }
        });
        ZangiWrapper.setRequestCallBack((id, body) -> System.out.println("< http " + id + " " + body));
        ZangiWrapper.setCallCallBack((action, callId, peer) -> {
            System.out.println("< call " + action + " " + callId + " " + peer);
            if (action.equals("invite")) {
                currentCall = callId;
                ZangiWrapper.sendRinging(callId);
            }
        });
        ZangiWrapper.setConnectionCallBack(() -> System.out.println("! disconnected"));
        int r = ZangiWrapper.register(host, port, user, password);
        System.out.println(r == 0 ? "signed in as " + user : r == 1 ? "refused: wrong username or password" : "cannot connect");
        if (r != 0) System.exit(1);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "send": {
                        long now = System.currentTimeMillis();
                        ObjectNode m = M.createObjectNode().put("msgId", "msgId" + now).put("from", me).put("to", w[1])
                                .put("baseType", "SINGLE_CHAT").put("msgType", "TXT").put("msg", w.length > 2 ? w[2] : "")
                                .put("time", now);
                        ZangiWrapper.sendMessage(M.writeValueAsBytes(m), null);
                        System.out.println("> " + m);
                        break;
                    }
                    case "seen":
                        ZangiWrapper.sendMessageSeen(M.writeValueAsString(M.createObjectNode().put("from", w[2]).put("msgId", w[1])));
                        break;
                    case "typing": {
                        String j = M.writeValueAsString(M.createObjectNode().put("jid", w[1]));
                        ZangiWrapper.sendTyping(j, true);
                        Thread.sleep(2000);
                        ZangiWrapper.sendTyping(j, false);
                        break;
                    }
                    case "status":
                        ZangiWrapper.requestUserStatus(M.writeValueAsString(M.createObjectNode().put("jid", w[1])));
                        break;
                    case "call":
                        currentCall = "call" + System.currentTimeMillis();
                        ZangiWrapper.makeCall(currentCall, w[1], w.length > 2 && w[2].equals("out"));
                        break;
                    case "answer": ZangiWrapper.answerCall(currentCall); break;
                    case "decline": ZangiWrapper.declineCall(currentCall); break;
                    case "hangup": ZangiWrapper.hangupCall(currentCall); break;
                    case "http": {
                        ObjectNode f = M.createObjectNode();
                        if (w.length > 2) for (String kv : w[2].split("\\s+")) f.put(kv.split("=", 2)[0], kv.contains("=") ? kv.split("=", 2)[1] : "");
                        ZangiWrapper.httpRequest(String.valueOf(System.currentTimeMillis()), "http://rns.backend.example" + w[1], M.writeValueAsString(f));
                        break;
                    }
                    case "group":
                        switch (w[1]) {
                            case "create": ZangiWrapper.sendCreateGroup(w[2]); break;
                            case "info": ZangiWrapper.sendChatGroupINFO(w[2]); break;
                            case "invite": ZangiWrapper.sendInviteMembersToJoinGroup(w[2]); break;
                            case "leave": ZangiWrapper.sendLeaveFromGroup(w[2]); break;
                            case "rename": ZangiWrapper.sendChangeGroupName(w[2]); break;
                            default: System.out.println("! unknown group op " + w[1]);
                        }
                        break;
                    case "quit":
                        ZangiWrapper.unregister();
                        System.exit(0);
                    case "":
                        break;
                    default:
                        System.out.println("! unknown command " + w[0]);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("! missing argument");
            }
        }
        ZangiWrapper.unregister();
        System.exit(0);
    }
}
