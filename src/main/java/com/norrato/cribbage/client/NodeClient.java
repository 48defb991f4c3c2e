/*
 * Keeps one shared Socket.IO connection to the game server, turning socket events into integer
 * peer states and listener callbacks. Outgoing calls emit named events. opJoin sends a room and a
 * flag, while opCustom sends an unsigned decimal opcode string and a params map that buildFromMap,
 * buildFromObject and buildFromList turn into JSON recursively. Incoming "OpResponse" and "event"
 * payloads are parsed back into byte-keyed TypedHashMaps by jsonToMap, toMap, toLongMap and
 * toList, then handed to the registered NodeClientListener. mPeerState and the listener reference
 * are shared between the caller's thread and the socket callbacks, and status changes fired before
 * setListener only reach the log.
 */
package com.norrato.cribbage.client;

import android.util.Log;

import com.norrato.cribbage.model.TypedHashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeClient {
	
	private static final String SERVER_HOST = "https://n1.server.example";

	/**
	 * The shared client returned by getInstance; requesting a new instance replaces it rather than
	 * resetting it.
	 */
	private static NodeClient instance = null;

	private Socket mSocket;
	/**
	 * Last state set by a socket callback or by disconnect, always one of the PEERSTATE values; it
	 * is written from socket callbacks and read by getPeerState without locking.
	 */
	private int mPeerState = 0;
	
	protected static final int PEERSTATE_DISCONNECTED = 0;
	protected static final int PEERSTATE_CONNECTING = 1;
	protected static final int PEERSTATE_INITIALIZING_APPLICATION = 2;
	protected static final int PEERSTATE_CONNECTED = 3;
	protected static final int PEERSTATE_DISCONNECTING = 4;
	protected static final int PEERSTATE_CONNECT_ERROR = 5;

	/**
	 * Receives status, response, event and debug callbacks; while it is null, each of these is
	 * only logged or dropped.
	 */
	private NodeClientListener localRefListener = null;

	//---------------------------------------------------------------------------------------------------
	//	Creational Methods
	//---------------------------------------------------------------------------------------------------

	public static NodeClient getInstance(){
		return getInstance(false);
	}

	public static NodeClient getInstance(boolean newInstance){
		// Passing true replaces the current instance. The old socket is disconnected first, also
		// while it is still connecting.
		if((instance == null) || newInstance){
			try {
				// The old socket is disconnected before the replacement is built, so two live
				// connections are not left open; the constructor only creates the socket, so the
				// new client stays idle until connect is called.
				if(instance != null && instance.mSocket != null){
					instance.mSocket.disconnect();
					instance = null;
				}
				instance = new NodeClient();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				// A malformed server address cannot be recovered from, so the checked exception is
				// rethrown unchecked instead of returning null.
				throw new RuntimeException(e);
			}
		}

		return instance;
	}

	public void setListener(NodeClientListener listener){
		localRefListener = listener;
	}

	private NodeClient() throws URISyntaxException{
		IO.Options opts = new IO.Options();
		// forceNew gives each instance its own manager, so a replacement client does not share its
		// predecessor's connection; with reconnection disabled, a dropped link ends in a status
		// change and the caller must call connect again.
		opts.forceNew = true;
		opts.transports = new String[] {"websocket"};
		opts.timeout = 15*1000;
		opts.reconnection = false;
		opts.reconnectionAttempts = 0;
		
		// The handlers below map socket events onto PEERSTATE values and forward them through
		// onStatusChanged: connect and reconnect give CONNECTED, connecting and reconnecting give
		// CONNECTING, errors and timeouts give CONNECT_ERROR, and reconnect failures and
		// disconnects give DISCONNECTED.
		mSocket = IO.socket(SERVER_HOST, opts);
		mSocket
			.on("connect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_CONNECTED;
					onStatusChanged(mPeerState);
				}
			})
			.on("OpResponse", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					// Responses arrive either as a JSON object or as a bare string, so args[0] is
					// passed untyped and translateOperationResponse tells the two apart.
					translateOperationResponse(args[0]);
				}
			})
			.on("event", new Emitter.Listener(){
				@Override
				public void call(Object... args) {
					translateEvent((JSONObject)args[0]);
				}
			})
			.on("connecting", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_CONNECTING;
					onStatusChanged(mPeerState);
				}
			})
			.on("connect_error", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					// Some connect errors carry no argument, so the payload is only inspected when
					// one is present.
					if(args.length > 0){
						log("EVENT_CONNECT_ERROR - ERROR:" + args[0].toString());
						if(args[0] instanceof Exception){
							((Exception)args[0]).printStackTrace();
						}
					}
					else{
						log("EVENT_CONNECT_ERROR - UNKNOWN ERROR");
					}
					mPeerState = PEERSTATE_CONNECT_ERROR;
					onStatusChanged(mPeerState);
				}
			})
			.on("connect_timeout", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					log("EVENT_CONNECT_TIMEOUT " + args);
					mPeerState = PEERSTATE_CONNECT_ERROR;
					onStatusChanged(mPeerState);
				}
			})
			.on("reconnect", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_CONNECTED;
					onStatusChanged(mPeerState);
				}
			})
			.on("reconnecting", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_CONNECTING;
					onStatusChanged(mPeerState);
				}
			})
			.on("reconnect_error", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_DISCONNECTED;
					onStatusChanged(mPeerState);
				}
			})
			.on("reconnect_failed", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_DISCONNECTED;
					onStatusChanged(mPeerState);
				}
			})
			.on("disconnect", new Emitter.Listener() {	
				@Override
				public void call(Object... args) {
					mPeerState = PEERSTATE_DISCONNECTED;
					onStatusChanged(mPeerState);
				}
			})
			.on("error", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					// Generic socket errors leave mPeerState unchanged and are only reported as
					// debug output.
					debugReturn(0, String.format("EVENT_ERROR args:%s", args)); 
				}
			});
	}

	/**
	 * Debug output is not supported.
	 * @param debugLevel
	 * @return always false
	 */
	public boolean setDebugOut(int debugLevel){
		return false;
	}

	public int getPeerState(){
		return mPeerState;
	}

	//---------------------------------------------------------------------------------------------------
	//	Connection Operations
	//---------------------------------------------------------------------------------------------------

	/**
	 * Connect to the server
	 * @return
	 */
	public boolean connect(){
		log("connecting...");
		mSocket.connect();

		// The result is always true because connecting is asynchronous; success or failure arrives
		// later as a status change.
		return true;
	}

	public void disconnect(){
		log("disconnecting...");
		// DISCONNECTING is reported first; the socket's own disconnect event then moves the state
		// on to DISCONNECTED.
		mPeerState = PEERSTATE_DISCONNECTING;
		onStatusChanged(mPeerState);
		mSocket.disconnect();
	}

	public void setDisconnectTimeout(long timeout) {
		// Sets the timeout of the manager behind mSocket, the same setting the constructor gives
		// through opts.timeout.
		mSocket.io().timeout(timeout);
	}

	//---------------------------------------------------------------------------------------------------
	//	Operations
	//---------------------------------------------------------------------------------------------------

	public boolean opJoin(String room, boolean isSplitHands){
		// A false result means only that no socket exists; true does not confirm that the server
		// received the join.
		boolean success = true;
		if(mSocket!= null){
			mSocket.emit("opJoin", room, isSplitHands);
		}
		else{
			success = false;
		}
		return success;
	}

	/**
	 * Synchronized so that concurrent callers emit whole operations one at a time; a null params
	 * map is sent as a null JSON payload.
	 */
	public synchronized boolean opCustom(byte gameOperation, TypedHashMap<Byte, Object> params){
		boolean success = true;
		if(mSocket!= null){
			JSONObject json = null; 
			// The left term is always 0, so this yields the operation byte read as unsigned: a
			// byte of -56 (0xC8) becomes 200 and is sent as the string "200".
			long lOpCode = 0 & 0x000000FF | (gameOperation & 0xFF);
			json = buildFromMap(params);
			
			String opCode = Long.toString(lOpCode);
			mSocket.emit("opCustom", opCode, json);
		}
		else{
			success = false;
		}
		return success;
	}

	//---------------------------------------------------------------------------------------------------
	//	Conveneince Methods
	//---------------------------------------------------------------------------------------------------


	private JSONObject buildFromMap(Map<?, Object> map) {
		// Null maps and lists stay null, so absent params pass through without error.
		if (map == null) {
			return null;
		}

		JSONObject json = new JSONObject();

		try {
			for (Map.Entry<?, Object> e : map.entrySet()) {
				Object keyObj = e.getKey();
				String key = null;
				if (keyObj instanceof String) {
					key = (String) keyObj;
				} else if (keyObj instanceof Byte) {
					// Byte keys become unsigned decimal strings, the same encoding as the opcode:
					// (byte)-1 becomes "255".
					long lKey = 0 & 0x000000FF | (((byte)keyObj) & 0xFF);
					key = Long.toString(lKey);
				} else {
					// Any other key type falls back to toString, so an Integer 7 becomes "7".
					key = keyObj.toString();
				}

				Object value = e.getValue();
				// Nested maps and lists are converted recursively; every other value goes into the
				// JSON as it is.
				value = buildFromObject(value);
				json.put(key, value);
			}

		} catch (JSONException e) {
			// On a JSON error the loop stops and the partly filled object is still returned.
			e.printStackTrace();
			debugReturn(0, "Error building JSON from Map");
		}

		return json;
	}

	private Object buildFromObject(Object obj)
	{
		if (obj instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) obj;
			obj = buildFromMap(map);
		} else if (obj instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) obj;
			obj = buildFromList(list);
		}
		return obj;
	}

	private JSONArray buildFromList(List<Object> list) {
		if (list == null) {
			return null;
		}

		JSONArray json = new JSONArray();
		for (Object o : list) {
			o = buildFromObject(o);
			json.put(o);
		}

		return json;
	}

	/**
	 * Logs the message and also forwards it when a listener is set; the level is passed through
	 * unchanged.
	 */
	public void debugReturn(int debugLevel, String message) {
		log("debugReturn debugLevel:" + debugLevel + " msg:" + message);
		if(localRefListener!=null)
			localRefListener.debugReturn(debugLevel, message);
	}

	public void onStatusChanged(int statusCode){
		log("onStatusChanged status:" + statusCode);
		if(localRefListener!=null)
			localRefListener.onStatusChanged(statusCode);
	}

	/**
	 * A JSON response needs a numeric opCode and returnCode; a missing one throws, is reported
	 * through debugReturn, and no response reaches the listener.
	 */
	private void translateOperationResponse(Object o)
	{
		if (o instanceof JSONObject) {
			JSONObject json = (JSONObject) o;
			try {
				int opCode = json.getInt("opCode");
				short returnCode = (short) json.getInt("returnCode");
				JSONObject jsonParams = json.optJSONObject("params");
				// Object-valued params are parsed into a byte-keyed map; anything else in that
				// slot, such as a string or nothing, is wrapped under key 1 instead.
				if(jsonParams !=null){
					TypedHashMap<Byte, Object> params = jsonToMap(json.optJSONObject("params"));
					onOperationResponse(opCode, returnCode, params);
				}
				else{
					// Special case for login rejections
					String debugMsg = json.optString("params", "Login Refused");
					// The message goes under key 1, the same slot used for bare-string responses
					// below.
					TypedHashMap<Byte, Object> params = new TypedHashMap<Byte, Object>();
					params.put((byte)1, debugMsg);
					onOperationResponse(opCode, returnCode, params);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				debugReturn(0, "OperationResponse FAILED to parse");
			}
		} else if (o instanceof String) {
			// A bare string response is wrapped the same way, under key 1 with fixed operation and
			// return codes.
			TypedHashMap<Byte, Object> params = new TypedHashMap<Byte, Object>();
			params.put((byte)1, o);
			onOperationResponse(109, (short)1, params);
		} else {
			debugReturn(0, "OperationResponse FAILED to parse");
		}
	}

	public void onOperationResponse(int operationCode, short returnCode, TypedHashMap<Byte, Object> params)
	{
		// The opcode is narrowed to a byte for the listener, so values above 127 arrive negative:
		// 200 becomes -56.
		if(localRefListener!=null)
			localRefListener.onOperationResponse((byte) operationCode, returnCode, params);
	}

	/**
	 * Unlike responses, events require a params object; one that is missing or not an object
	 * throws and is reported through debugReturn.
	 */
	private void translateEvent(JSONObject data) {
		try {
			int opCode = data.getInt("opCode");
			JSONObject params = data.getJSONObject("params");
			onEvent(opCode, jsonToMap(params));
		} catch (JSONException e) {
			e.printStackTrace();
			debugReturn(0, "OperationResponse FAILED to parse");
		}
	}

	public void onEvent(int eventCode, TypedHashMap<Byte, Object> params){
		if(localRefListener!=null)
			localRefListener.onEvent((byte)eventCode, params);
	}
	
	public static void log(String message) {
		if (message != null && message.length() > 0) {
			Log.d("CribbageProNC_LOG", message);
		}
	}

	/**
	 * Translates a JSON Object into a Map
	 * @param object
	 * @return the Byte,Object map
	 * @throws JSONException
	 */
	public static TypedHashMap<Byte, Object> jsonToMap(JSONObject object) throws JSONException {
		// Both null and JSONObject.NULL yield an empty map, so callers always receive a map.
		TypedHashMap<Byte, Object> map = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		if (object != null && object != JSONObject.NULL) {
			map = toMap(object);
		}
		return map;
	}

	/**
	 * Top-level keys are parsed as decimal integers and narrowed to bytes; objects nested directly
	 * in values go through toLongMap, so only this level is forced to byte keys.
	 */
	public static TypedHashMap<Byte, Object> toMap(JSONObject object) throws JSONException {
		TypedHashMap<Byte, Object> map = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String keyStr  = keysItr.next();
			Object value = object.get(keyStr);
			if (value == null || value == JSONObject.NULL) {
				value = null;
			} else if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toLongMap((JSONObject) value);
			}
			// A key that is not a decimal integer is logged and stored under 0, so several such
			// keys overwrite one another and any real key "0"; integers outside the byte range
			// wrap, so "200" becomes -56 and "256" becomes 0.
			byte keyByte = 0;
			try {
				Integer keyInt = Integer.valueOf(Integer.parseInt(keyStr));
				keyByte = keyInt.byteValue();
				keyByte = (byte)(keyByte & 0xFF);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			map.put(keyByte, value);
		}
		return map;
	}

	/**
	 * Each key keeps the smallest boxed type that fits, so lookups must use the matching box:
	 * get(5) autoboxes to Integer and misses a Byte key 5.
	 */
	public static HashMap toLongMap(JSONObject object) throws JSONException {
		HashMap map = new HashMap();
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String keyStr  = keysItr.next();
			Object value = object.get(keyStr);
			if (value == null || value == JSONObject.NULL) {
				value = null;
			} else if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = toLongMap((JSONObject) value);
			}
			Long keyLong = 0L;
			try {
				keyLong = Long.parseLong(keyStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// The Byte branch narrows, so 200 is stored as (byte)-56, and negative keys land here
			// too; "300" is stored as Integer 300 and "5000000000" as a Long, while non-numeric
			// keys fall to 0 as in toMap.
			if (keyLong <= 255L) {
				map.put(keyLong.byteValue(), value);
			} else if (keyLong <= Integer.MAX_VALUE) {
				map.put(keyLong.intValue(), value);
			} else {
				map.put(keyLong, value);
			}
		}
		return map;
	}

	/**
	 * Translates a JSON Array into a List
	 * @param array
	 * @return the Object list
	 * @throws JSONException
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		// Objects inside arrays are converted with toMap and so get byte keys, unlike objects
		// nested directly in objects; JSONObject.NULL elements are kept as they are rather than
		// turned into null.
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}
			else if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}
}
