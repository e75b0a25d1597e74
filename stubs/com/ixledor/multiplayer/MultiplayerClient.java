/*
 * Stand-in for the maker's multiplayer client, which can't be had here. It has only the members
 * AppView calls and talks to RoomServer, the in-process stand-in for the room server, so the
 * server URL is never called. The session (room code and player id) is kept in the
 * SharedPreferences of the Context given, from entering a room until leaveRoom or the room's end.
 */
package com.ixledor.multiplayer;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class MultiplayerClient {
  public interface Listener {
    void onEvent(JSONObject event);

    void onConnection(String state);

    void onError(String message);
  }

  private static final String PREFS = "multiplayer_session";
  private static final String KEY_ROOM = "room_code";
  private static final String KEY_PLAYER = "player_id";

  private final SharedPreferences prefs;
  final Listener listener;
  /** The room and seat this client holds, or null while it is in none. */
  private String roomCode;
  private String playerId;
  private boolean connected;

  public MultiplayerClient(Context context, String serverUrl, String appId, Listener listener) {
    this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.listener = listener;
  }

  public boolean hasSavedSession() {
    return prefs.getString(KEY_ROOM, null) != null;
  }

  public void resumeRoom() {
    listener.onConnection("connecting");
    RoomServer.get().resume(this, prefs.getString(KEY_ROOM, null), prefs.getString(KEY_PLAYER, null));
  }

  public void createServerRoom(String name, int maxPlayers, String rulesVersion) {
    listener.onConnection("connecting");
    RoomServer.get().create(this, name, maxPlayers);
  }

  public void joinRoom(String name, String code) {
    listener.onConnection("connecting");
    RoomServer.get().join(this, name, code);
  }

  public void setReady(boolean ready) {
    if (inRoom()) RoomServer.get().setReady(roomCode, playerId, ready);
  }

  public void startGame() {
    if (inRoom()) RoomServer.get().start(roomCode, playerId);
  }

  public void sendAction(JSONObject action) {
    if (inRoom()) RoomServer.get().act(roomCode, playerId, action);
  }

  public void leaveRoom() {
    if (!inRoom()) return;
    RoomServer.get().leave(roomCode, playerId);
    forget("disconnected");
  }

  public boolean isConnected() {
    return connected;
  }

  public void close() {
    if (roomCode != null) RoomServer.get().disconnect(roomCode, playerId, this);
    connected = false;
    listener.onConnection("disconnected");
  }

  private boolean inRoom() {
    if (roomCode == null) listener.onError("Not in a room");
    return roomCode != null;
  }

  /** Called by the server once it has let this client into a seat. */
  void entered(String code, String id) {
    roomCode = code;
    playerId = id;
    connected = true;
    prefs.edit().putString(KEY_ROOM, code).putString(KEY_PLAYER, id).apply();
    listener.onConnection("connected");
  }

  /** Drops the room and the kept session, ending in the given connection state. */
  void forget(String state) {
    roomCode = null;
    playerId = null;
    connected = false;
    prefs.edit().remove(KEY_ROOM).remove(KEY_PLAYER).apply();
    listener.onConnection(state);
  }
}
