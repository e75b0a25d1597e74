/*
 * Stand-in for the maker's room server, which can't be had here. One shared instance in the app's
 * own process keeps rooms in memory, so two clients in one JVM play each other; nothing goes over
 * the network. Moves are checked and played with the app's ChessEngine.
 */
package com.ixledor.multiplayer;

import com.ixledor.generatedapp.ChessEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomServer {
  private static final RoomServer INSTANCE = new RoomServer();

  private static final class Seat {
    final String id = UUID.randomUUID().toString();
    final Room room;
    final String name;
    boolean ready;
    boolean left;
    /** The client now holding the seat, null while it is not connected. */
    MultiplayerClient client;

    Seat(Room room, String name, MultiplayerClient client) {
      this.room = room;
      this.name = name;
      this.client = client;
    }
  }

  private static final class Room {
    final String code;
    final int maxPlayers;
    final List<Seat> seats = new ArrayList<>();
    String phase = "lobby";
    String[][] board;
    char turn;
    String status;
    String winner;
    String check;
    int[] lastMove;
    /** Castling rights: white kingside, white queenside, black kingside, black queenside. */
    final boolean[] rights = new boolean[4];
    final List<String> capturedWhite = new ArrayList<>();
    final List<String> capturedBlack = new ArrayList<>();
    final List<ChessEngine.Move> history = new ArrayList<>();

    Room(String code, int maxPlayers) {
      this.code = code;
      this.maxPlayers = maxPlayers;
    }

    Seat seat(String playerId) {
      for (Seat s : seats) {
        if (s.id.equals(playerId) && !s.left) return s;
      }
      return null;
    }

    char colorOf(Seat s) {
      return seats.indexOf(s) == 0 ? 'w' : 'b';
    }
  }

  private final Map<String, Room> rooms = new HashMap<>();
  private final Random random = new Random();

  static RoomServer get() {
    return INSTANCE;
  }

  synchronized void create(MultiplayerClient client, String name, int maxPlayers) {
    String code;
    do {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 4; i++) sb.append((char) ('A' + random.nextInt(26)));
      code = sb.toString();
    } while (rooms.containsKey(code));
    Room room = new Room(code, maxPlayers);
    rooms.put(code, room);
    enter(room, new Seat(room, name, client));
  }

  synchronized void join(MultiplayerClient client, String name, String code) {
    Room room = rooms.get(code);
    String refusal = room == null ? "Room " + code + " not found"
        : room.seats.size() >= room.maxPlayers ? "Room " + code + " is full" : null;
    if (refusal != null) {
      client.listener.onEvent(event("error", "message", refusal));
      client.listener.onConnection("disconnected");
      return;
    }
    enter(room, new Seat(room, name, client));
  }

  synchronized void resume(MultiplayerClient client, String code, String playerId) {
    Seat seat = seat(code, playerId);
    if (seat == null) {
      client.listener.onEvent(event("room_closed", "reason", "Room " + code + " no longer exists"));
      client.forget("ended");
      return;
    }
    seat.client = client;
    enter(seat.room, seat);
  }

  /** The seat a player holds in a room that is still there, or null. */
  private Seat seat(String code, String playerId) {
    Room room = rooms.get(code);
    return room == null ? null : room.seat(playerId);
  }

  synchronized void setReady(String code, String playerId, boolean ready) {
    Seat seat = seat(code, playerId);
    if (seat == null) return;
    seat.ready = ready;
    broadcast(seat.room);
  }

  synchronized void start(String code, String playerId) {
    Seat seat = seat(code, playerId);
    if (seat == null) return;
    Room room = seat.room;
    int connected = 0;
    boolean allReady = true;
    for (Seat s : room.seats) {
      if (s.client != null) connected++;
      allReady &= s.ready;
    }
    if (!"lobby".equals(room.phase) || connected < 2 || !allReady) {
      reply(seat, "Two connected players must all be ready to start");
      return;
    }
    room.phase = "playing";
    room.board = ChessEngine.createInitialBoard();
    room.turn = 'w';
    room.status = "playing";
    Arrays.fill(room.rights, true);
    broadcast(room);
  }

  synchronized void act(String code, String playerId, JSONObject action) {
    Seat seat = seat(code, playerId);
    if (seat == null) return;
    Room room = seat.room;
    char color = room.colorOf(seat);
    if (!"playing".equals(room.phase)) {
      reply(seat, "The game is not in progress");
    } else if ("resign".equals(action.optString("type"))) {
      finish(room, "resigned", color == 'w' ? "b" : "w");
      broadcast(room);
    } else if (!"move".equals(action.optString("type"))) {
      reply(seat, "Unknown action");
    } else if (color != room.turn) {
      reply(seat, "It is not your turn");
    } else {
      JSONArray from = action.optJSONArray("from");
      JSONArray to = action.optJSONArray("to");
      if (from == null || to == null || !move(room, from.optInt(0, -1), from.optInt(1, -1),
          to.optInt(0, -1), to.optInt(1, -1))) {
        reply(seat, "Illegal move");
        return;
      }
      broadcast(room);
    }
  }

  synchronized void leave(String code, String playerId) {
    Seat seat = seat(code, playerId);
    if (seat == null) return;
    Room room = seat.room;
    if ("lobby".equals(room.phase)) {
      room.seats.remove(seat);
    } else {
      // In a game the seat keeps its colour but is empty from now on.
      if ("playing".equals(room.phase)) finish(room, "forfeit", room.colorOf(seat) == 'w' ? "b" : "w");
      seat.left = true;
      seat.client = null;
    }
    boolean empty = true;
    for (Seat s : room.seats) empty &= s.left;
    if (empty) {
      rooms.remove(code);
    } else {
      broadcast(room);
    }
  }

  synchronized void disconnect(String code, String playerId, MultiplayerClient client) {
    Seat seat = seat(code, playerId);
    if (seat == null || seat.client != client) return;
    seat.client = null;
    broadcast(seat.room);
  }

  private boolean move(Room room, int fromR, int fromC, int toR, int toC) {
    if (!ChessEngine.isInside(fromR, fromC) || !ChessEngine.isInside(toR, toC)) return false;
    char turn = room.turn;
    int side = turn == 'w' ? 0 : 2;
    boolean legal = false;
    for (int[] m : ChessEngine.getLegalMovesFrom(room.board, fromR, fromC, turn,
        room.rights[side], room.rights[side + 1])) {
      legal |= m[0] == toR && m[1] == toC;
    }
    if (!legal) return false;

    String piece = room.board[fromR][fromC];
    String captured = room.board[toR][toC];
    if (captured != null) (turn == 'w' ? room.capturedWhite : room.capturedBlack).add(captured);
    room.board = ChessEngine.simulateMove(room.board, fromR, fromC, toR, toC);
    int homeRow = turn == 'w' ? 7 : 0;
    if (piece.charAt(1) == 'K') {
      room.rights[side] = false;
      room.rights[side + 1] = false;
    } else if (piece.charAt(1) == 'R' && fromR == homeRow) {
      if (fromC == 7) room.rights[side] = false;
      if (fromC == 0) room.rights[side + 1] = false;
    }
    String san = ChessEngine.squareToCoord(fromR, fromC) + "->" + ChessEngine.squareToCoord(toR, toC);
    room.history.add(new ChessEngine.Move(fromR, fromC, toR, toC, piece, captured, san));
    room.lastMove = new int[]{fromR, fromC, toR, toC};

    char next = turn == 'w' ? 'b' : 'w';
    int nextSide = next == 'w' ? 0 : 2;
    room.turn = next;
    room.check = ChessEngine.isKingInCheck(room.board, next) ? String.valueOf(next) : null;
    if (ChessEngine.isCheckmate(room.board, next, room.rights[nextSide], room.rights[nextSide + 1])) {
      finish(room, "checkmate", String.valueOf(turn));
    } else if (ChessEngine.isStalemate(room.board, next, room.rights[nextSide], room.rights[nextSide + 1])) {
      finish(room, "stalemate", "draw");
    }
    return true;
  }

  private static void finish(Room room, String status, String winner) {
    room.status = status;
    room.winner = winner;
    room.phase = "finished";
  }

  /** Lets the seat in, then tells it who it is and what the room looks like. */
  private void enter(Room room, Seat seat) {
    if (!room.seats.contains(seat)) room.seats.add(seat);
    seat.client.entered(room.code, seat.id);
    seat.client.listener.onEvent(event("identity", "playerId", seat.id));
    broadcast(room);
  }

  private static void reply(Seat seat, String message) {
    if (seat.client != null) seat.client.listener.onEvent(event("error", "message", message));
  }

  private static void broadcast(Room room) {
    JSONObject snapshot = snapshot(room);
    for (Seat s : room.seats) {
      if (s.client != null) s.client.listener.onEvent(snapshot);
    }
  }

  private static JSONObject snapshot(Room room) {
    try {
      JSONObject snap = event("snapshot", "code", room.code).put("phase", room.phase);
      JSONArray players = new JSONArray();
      for (Seat s : room.seats) {
        players.put(new JSONObject().put("id", s.id).put("name", s.name)
            .put("ready", s.ready).put("connected", s.client != null));
      }
      snap.put("players", players);
      if (room.board == null) return snap;

      JSONArray board = new JSONArray();
      for (String[] row : room.board) {
        JSONArray cells = new JSONArray();
        for (String cell : row) cells.put(cell == null ? JSONObject.NULL : cell);
        board.put(cells);
      }
      JSONArray history = new JSONArray();
      for (ChessEngine.Move m : room.history) history.put(new JSONObject().put("san", m.san));
      JSONObject state = new JSONObject().put("board", board)
          .put("turn", String.valueOf(room.turn))
          .put("status", room.status)
          .put("winner", room.winner == null ? JSONObject.NULL : room.winner)
          .put("check", room.check == null ? JSONObject.NULL : room.check)
          .put("captured", new JSONObject().put("w", new JSONArray(room.capturedWhite))
              .put("b", new JSONArray(room.capturedBlack)))
          .put("history", history);
      if (room.lastMove != null) {
        int[] lm = room.lastMove;
        state.put("lastMove", new JSONObject().put("from", new JSONArray().put(lm[0]).put(lm[1]))
            .put("to", new JSONArray().put(lm[2]).put(lm[3])));
      }
      return snap.put("state", state);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONObject event(String type, String key, String value) {
    try {
      return new JSONObject().put("type", type).put(key, value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
