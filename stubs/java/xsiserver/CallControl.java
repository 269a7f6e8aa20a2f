/*
 * Part of the stand-in XSI server (XsiServer), standing in for the telephony server's call control: the calls
 * of each user's devices, kept for real in the user's "calls" documents. A call made by dial or call-back, or
 * arriving from another user who dialled the user's number or extension, is held, resumed (Talk answers an
 * alerting call and holds the user's other active calls), transferred to another of the user's calls
 * (ConsultTransfer: the two remote parties are connected, both calls leave the user) or to an address
 * (BlindTransfer: the remote party is called to it, the call leaves the user), conferenced
 * (calls/Conference) and released. Two users' halves of a call between them follow each other: a held half
 * is remotely held on the other side, a released half releases the other.
 */
package xsiserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class CallControl {

	private static final String CONFERENCE = "Conference";

	private final Map<String, XsiServer.User> users;
	private final AtomicInteger ids;
	/** A call's other half, when the remote party is another user; and the owner of each such half. */
	private final Map<String, String> peers = new ConcurrentHashMap<>();
	private final Map<String, XsiServer.User> owners = new ConcurrentHashMap<>();

	CallControl(Map<String, XsiServer.User> users, AtomicInteger ids) {
		this.users = users;
		this.ids = ids;
	}

	/** The user dialled the address: a user with that number or extension gets the call, alerting. */
	void dialed(XsiServer.User caller, String callId, String address) throws Exception {
		for (XsiServer.User callee : users.values()) {
			Element profile = callee.docs.get("profile");
			if (callee == caller || profile == null || !(address.equals(XsiServer.text(profile, "number"))
					|| address.equals(XsiServer.text(profile, "extension")))) {
				continue;
			}
			Element callerProfile = caller.docs.get("profile");
			String name = XsiServer.text(callerProfile, "firstName") + " " + XsiServer.text(callerProfile, "lastName");
			String half = "callhalf-" + ids.incrementAndGet();
			callee.docs.putIfAbsent("calls", XsiServer.parse("<Calls/>"));
			XsiServer.append(callee.docs.get("calls"), "<call><callId>" + half + "</callId></call>");
			callee.docs.put("calls/" + half, XsiServer.parse("<Call><callId>" + half
					+ "</callId><personality>Terminator</personality><state>Alerting</state><remoteParty><name>"
					+ XsiServer.escape(name) + "</name><address>tel:" + XsiServer.text(callerProfile, "number")
					+ "</address></remoteParty></Call>"));
			setState(caller, callId, "Alerting");
			link(caller, callId, callee, half);
			return;
		}
	}

	private void link(XsiServer.User one, String oneId, XsiServer.User other, String otherId) {
		peers.put(oneId, otherId);
		peers.put(otherId, oneId);
		owners.put(oneId, one);
		owners.put(otherId, other);
	}

	/** @return false when the request is no call command (dial, a call's details, ...) */
	boolean serve(HttpExchange exchange, String method, XsiServer.User user, String path, Map<String, String> query,
			Element request) throws Exception {
		String[] parts = path.split("/");
		if (parts.length < 2 || !parts[0].equals("calls") || parts[1].equals("new") || parts[1].equals("Imrn")) {
			return false;
		}
		String callId = parts[1];
		String action = parts.length > 2 ? parts[2] : "";
		boolean conference = callId.equals(CONFERENCE);
		List<String> targets = conference ? participants(user) : List.of(callId);
		if (conference && (method.equals("POST") || method.equals("PUT") && action.isEmpty())) {
			List<String> joining = new ArrayList<>();
			for (Element participant : XsiServer.children(XsiServer.children(request).get(0))) {
				joining.add(XsiServer.text(participant, "callId"));
			}
			joining.addAll(method.equals("PUT") ? targets : List.of());
			return conference(exchange, user, joining, method.equals("POST"));
		}
		if (method.equals("GET") || (!conference && call(user, callId) == null)
				|| (conference && targets.isEmpty())) {
			// the documents answer a GET; an unknown call is not found
			return false;
		}
		if (method.equals("DELETE") && action.isEmpty()) {
			for (String target : targets) {
				release(user, target);
			}
		} else if (method.equals("PUT") && action.equals("Hold")) {
			for (String target : targets) {
				setState(user, target, "Held");
			}
		} else if (method.equals("PUT") && action.equals("Talk")) {
			talk(user, targets);
		} else if (method.equals("PUT") && action.equals("ConsultTransfer") && !conference
				&& call(user, query.get("targetCallId")) != null) {
			transfer(user, callId, query.get("targetCallId"));
		} else if (method.equals("PUT") && action.equals("BlindTransfer") && !conference && query.get("address") != null) {
			blindTransfer(user, callId, query.get("address"));
		} else {
			XsiServer.error(exchange, 400, "no call command " + method + " " + path);
			return true;
		}
		XsiServer.send(exchange, 200, null);
		return true;
	}

	private boolean conference(HttpExchange exchange, XsiServer.User user, List<String> callIds, boolean create)
			throws Exception {
		if (create != participants(user).isEmpty() || callIds.size() < 2) {
			XsiServer.error(exchange, 400, create ? "a conference needs two calls and none running" : "no conference");
			return true;
		}
		StringBuilder list = new StringBuilder();
		for (String callId : callIds) {
			if (call(user, callId) == null || "Alerting".equals(XsiServer.text(call(user, callId), "state"))) {
				XsiServer.error(exchange, 400, "no answered call " + callId);
				return true;
			}
			list.append("<conferenceParticipant><callId>").append(callId).append("</callId></conferenceParticipant>");
		}
		user.docs.put("calls/" + CONFERENCE, XsiServer.parse("<Conference><state>Active</state>"
				+ "<conferenceParticipantList>" + list + "</conferenceParticipantList></Conference>"));
		talk(user, callIds);
		XsiServer.send(exchange, create ? 201 : 200, null);
		return true;
	}

	/** The calls become active (an alerting one answered); the user's other active calls are held. */
	private void talk(XsiServer.User user, List<String> callIds) {
		for (Element entry : XsiServer.children(user.docs.get("calls"))) {
			String other = XsiServer.text(entry, "callId");
			if (!callIds.contains(other) && "Active".equals(XsiServer.text(call(user, other), "state"))) {
				setState(user, other, "Held");
			}
		}
		for (String callId : callIds) {
			setState(user, callId, "Active");
		}
	}

	/** The remote parties of the two calls talk to each other; the user's calls end. */
	private void transfer(XsiServer.User user, String callId, String targetId) {
		Element one = XsiServer.child(call(user, callId), "remoteParty");
		Element other = XsiServer.child(call(user, targetId), "remoteParty");
		String onePeer = peers.remove(callId);
		String otherPeer = peers.remove(targetId);
		replaceRemoteParty(onePeer, other);
		replaceRemoteParty(otherPeer, one);
		if (onePeer != null && otherPeer != null) {
			link(owners.get(onePeer), onePeer, owners.get(otherPeer), otherPeer);
		} else if (onePeer != null || otherPeer != null) {
			// the other party is outside: the half stays, without a half to follow
			peers.remove(onePeer != null ? onePeer : otherPeer);
		}
		release(user, callId);
		release(user, targetId);
	}

	/** The remote party is called to the address (a user with that number gets it, alerting); the user's call ends. */
	private void blindTransfer(XsiServer.User user, String callId, String address) throws Exception {
		String half = peers.remove(callId);
		owners.remove(callId);
		if (half != null) {
			peers.remove(half);
			replaceRemoteParty(half, XsiServer.parse("<remoteParty><name>" + XsiServer.escape(address)
					+ "</name><address>tel:" + XsiServer.escape(address) + "</address></remoteParty>"));
			dialed(owners.get(half), half, address);
		}
		release(user, callId);
	}

	private void replaceRemoteParty(String half, Element party) {
		if (half == null) {
			return;
		}
		Element call = call(owners.get(half), half);
		call.replaceChild(call.getOwnerDocument().importNode(party, true), XsiServer.child(call, "remoteParty"));
		call.getElementsByTagName("state").item(0).setTextContent("Active");
	}

	/** The call ends, its other half too; a conference left with one call ends. */
	private void release(XsiServer.User user, String callId) {
		Element call = call(user, callId);
		if (call == null) {
			return;
		}
		user.docs.remove("calls/" + callId);
		for (Element entry : XsiServer.children(user.docs.get("calls"))) {
			if (callId.equals(XsiServer.text(entry, "callId"))) {
				entry.getParentNode().removeChild(entry);
			}
		}
		List<String> participants = participants(user);
		if (participants.contains(callId) && participants.size() <= 2) {
			user.docs.remove("calls/" + CONFERENCE);
		} else if (participants.contains(callId)) {
			for (Element participant : XsiServer.children(XsiServer.child(user.docs.get("calls/" + CONFERENCE),
					"conferenceParticipantList"))) {
				if (callId.equals(XsiServer.text(participant, "callId"))) {
					participant.getParentNode().removeChild(participant);
				}
			}
		}
		String peer = peers.remove(callId);
		owners.remove(callId);
		if (peer != null) {
			peers.remove(peer);
			release(owners.get(peer), peer);
		}
	}

	/** A held half is remotely held on the other side; an active one is active there again. */
	private void setState(XsiServer.User user, String callId, String state) {
		Element call = call(user, callId);
		XsiServer.child(call, "state").setTextContent(state);
		String peer = peers.get(callId);
		if (peer != null && !state.equals("Alerting")) {
			Element other = call(owners.get(peer), peer);
			String otherState = XsiServer.text(other, "state");
			if (state.equals("Held") && !otherState.equals("Held")) {
				XsiServer.child(other, "state").setTextContent("Remote Held");
			} else if (state.equals("Active") && !otherState.equals("Held")) {
				XsiServer.child(other, "state").setTextContent("Active");
			}
		}
	}

	private static Element call(XsiServer.User user, String callId) {
		return user == null || callId == null ? null : user.docs.get("calls/" + callId);
	}

	private static List<String> participants(XsiServer.User user) {
		List<String> callIds = new ArrayList<>();
		Element conference = user.docs.get("calls/" + CONFERENCE);
		if (conference != null) {
			for (Element participant : XsiServer.children(XsiServer.child(conference, "conferenceParticipantList"))) {
				callIds.add(XsiServer.text(participant, "callId"));
			}
		}
		return callIds;
	}
}
