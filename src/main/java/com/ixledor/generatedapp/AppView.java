/*
 * Runs a chess app inside one root view that holds three stacked screens: a main lobby, a room
 * lobby and a game screen. All three are built once in the constructor, and showScreen switches
 * between them by changing their visibility. For online play, MultiplayerClient listener callbacks
 * are reposted to the main thread. Each server snapshot then rebuilds the roster, overwrites the
 * board, turn, captures and history, and its phase picks the screen. Offline pass-and-play applies
 * moves locally through ChessEngine, tracks castling rights, and asks ChessEngine about check,
 * checkmate and stalemate after every move. Both paths end in updateGameUI, which copies the
 * shared fields into ChessBoardView and the text labels.
 */
package com.ixledor.generatedapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixledor.multiplayer.MultiplayerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends FrameLayout so the three screen containers share the same area; at any moment only the
 * one showScreen marked VISIBLE is drawn.
 */
public final class AppView extends FrameLayout {
    /**
     * Server base address, handed to the MultiplayerClient constructor once in
     * initMultiplayerClient.
     */
    private static final String SERVER_URL = "https://ixledor.app";
    /**
     * Application identifier, passed to the MultiplayerClient constructor together with
     * SERVER_URL.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * Sent only with createServerRoom when hosting; joinRoom is called without it.
     */
    private static final String RULES_VERSION = "7ce70b5deb7f212800e42cb5b2b48680d12cb726ba798e72491f305aa418627a";

    /**
     * Which container is visible. screenState also decides whether a snapshot must switch screens
     * or reset castling rights, and what handleBack does.
     */
    private enum ScreenState {
        MAIN_LOBBY,
        ROOM_LOBBY,
        PLAYING
    }

    private ScreenState screenState = ScreenState.MAIN_LOBBY;
    /**
     * Chooses where a move goes: to the server when true, to executeLocalMove when false. A
     * snapshot in the playing or finished phase sets it true; startPassAndPlayMode sets it false.
     */
    private boolean isOnlineMode = false;
    private String currentConnectionState = "idle";
    /**
     * Filled by the identity event and compared with each player's id in snapshots. Until it
     * arrives, no roster entry matches, so every player is treated as the opponent and myColor is
     * left unchanged.
     */
    private String localPlayerId = null;
    private String currentRoomCode = null;
    /**
     * Mirrors the server's ready flag for the local player. It is set only from snapshots, never
     * optimistically when the button is tapped.
     */
    private boolean isReadyInLobby = false;
    /**
     * Blocks repeated ready taps while a setReady request is pending. Any snapshot, an error event
     * or an onError callback clears it, so the button cannot stay locked after a failure.
     */
    private boolean readyRequestInFlight = false;
    /**
     * 8x8 grid of piece codes: a color letter followed by a type letter, with null for an empty
     * square. The castling checks treat row 7 as White's home row and row 0 as Black's, with the
     * king on column 4.
     */
    private String[][] currentBoard = ChessEngine.createInitialBoard();
    /**
     * 'w' or 'b'. It is compared directly with the first character of piece codes and of myColor.
     */
    private char currentTurn = 'w';
    /**
     * "w" or "b" online, "both" offline. Offline, "b".equals("both") is false, so
     * renderCapturedPieces puts White's captures in the bottom row.
     */
    private String myColor = "w";
    /**
     * Input is accepted only while this is exactly "playing". updateGameUI has banners for
     * checkmate, stalemate, resigned and forfeit; any other value falls through to the check or
     * turn text.
     */
    private String gameStatus = "playing";
    /**
     * "w", "b", "draw" or null. Banners print "White" only for "w" and "Black" for anything else.
     */
    private String winner = null;
    /**
     * Color letter of the king currently in check, or null. updateGameUI uses it to find and
     * highlight that king.
     */
    private String checkColor = null;
    /**
     * Row and column of the selected square; -1 in both means nothing is selected.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    /**
     * Target squares as {row, col} pairs for the selected piece, filled by
     * ChessEngine.getLegalMovesFrom. A tap counts as a move only if it matches one of these pairs.
     */
    private List<int[]> activeLegalMoves = new ArrayList<>();
    /**
     * Shown as numbered chips. Online it holds the server's "san" strings; offline it holds
     * squareToCoord pairs joined by "->".
     */
    private final List<String> moveHistory = new ArrayList<>();
    private final List<String> capturedWhite = new ArrayList<>(); // pieces captured by white
    private final List<String> capturedBlack = new ArrayList<>(); // pieces captured by black
    /**
     * Updated by local moves and by each online snapshot's board. Reset by startPassAndPlayMode
     * and by the snapshot that opens an online game screen.
     */
    private boolean canCastleW_K = true;
    /**
     * The queenside flags belong to the rook on column 0 and the kingside flags to the rook on
     * column 7, as both parseGameState and executeLocalMove check.
     */
    private boolean canCastleW_Q = true;
    private boolean canCastleB_K = true;
    private boolean canCastleB_Q = true;
    /**
     * Name of the last roster entry that is not the local player, taken from the most recent
     * snapshot.
     */
    private String opponentName = "Opponent";
    /**
     * Loaded before buildUI runs, because buildMainLobbyView copies it into nameInput.
     */
    private String myName = "Player";
    /**
     * Display lines for the room roster, cleared and rebuilt from every snapshot.
     */
    private final List<String> roomPlayersList = new ArrayList<>();
    /**
     * Stays null if the MultiplayerClient constructor throws. Every use checks for null first and
     * then either shows a toast or does nothing.
     */
    private MultiplayerClient client;
    /**
     * Posts listener callbacks onto the main looper, so views and shared fields are only touched
     * on the UI thread, whatever thread the client calls from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True only when at least two listed players are connected and every listed player is ready;
     * recomputed on each snapshot.
     */
    private boolean canStartMatch = false;

    // ── UI COMPONENTS ──
    private LinearLayout mainLobbyContainer;
    private LinearLayout roomLobbyContainer;
    private LinearLayout gameContainer;
    /**
     * This is the child actually added to the frame and toggled by showScreen; mainLobbyContainer
     * sits inside it so the cards can scroll.
     */
    private ScrollView mainLobbyScrollView;

    // Header / Status Views
    private TextView connectionStatusBadge;
    private TextView roomConnectionStatusBadge;
    /**
     * Visible only in online mode while the connection state is anything other than "connected".
     */
    private TextView gameConnectionBadge;
    private EditText nameInput;
    private EditText roomCodeInput;

    // Room Lobby Views
    private TextView roomCodeText;
    private LinearLayout playerRosterContainer;
    private Button readyButton;
    private Button startMatchButton;

    // Game Views
    private ChessBoardView chessBoardView;
    private TextView gameStatusBanner;
    private TextView playerInfoText;
    private TextView opponentInfoText;
    private TextView playerCapturedText;
    private TextView opponentCapturedText;
    private LinearLayout moveHistoryContainer;
    private HorizontalScrollView moveHistoryScroll;
    private Button flipBoardButton;
    private Button resignButton;
    private Button leaveGameButton;

    /**
     * The order matters. The saved name must exist before buildUI fills nameInput, and showScreen
     * needs the containers that buildUI creates. Client callbacks are posted through mainHandler,
     * so they run after the views exist.
     */
    public AppView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(15, 23, 42)); // #0F172A slate-900 background

        loadSavedName();
        initMultiplayerClient();
        buildUI(context);
        showScreen(ScreenState.MAIN_LOBBY);
    }

    /**
     * Converts density-independent units to whole pixels with rounding. At density 1.5, dp(1)
     * gives 1.5, which rounds to 2; dp(20) gives 30.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // ── PREFERENCES ──
    private void loadSavedName() {
        // Reads "player_name" from the private "chess_prefs" store. A missing or blank value is
        // replaced, and the replacement is saved at once so it stays the same on later launches.
        SharedPreferences prefs = getContext().getSharedPreferences("chess_prefs", Context.MODE_PRIVATE);
        myName = prefs.getString("player_name", null);
        if (myName == null || myName.trim().isEmpty()) {
            // Math.random() * 900 truncates to 0..899, so names run from "Player 100" to "Player
            // 999".
            myName = "Player " + (100 + (int)(Math.random() * 900));
            prefs.edit().putString("player_name", myName).apply();
        }
    }

    /**
     * Trims the name and persists it. Callers pass the trimmed input or fall back to the current
     * myName, so a blank field never replaces the name.
     */
    private void saveName(String newName) {
        myName = newName.trim();
        SharedPreferences prefs = getContext().getSharedPreferences("chess_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("player_name", myName).apply();
    }

    // ── MULTIPLAYER CLIENT LIFECYCLE ──
    private void initMultiplayerClient() {
        // Creates the client and wraps each listener callback in a Runnable on mainHandler, so
        // handleServerEvent and handleConnectionState always run on the UI thread.
        try {
            client = new MultiplayerClient(getContext(), SERVER_URL, APP_ID, new MultiplayerClient.Listener() {
                @Override
                public void onEvent(final JSONObject event) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            handleServerEvent(event);
                        }
                    });
                }

                @Override
                public void onConnection(final String state) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            handleConnectionState(state);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(getContext(), "Multiplayer: " + message, Toast.LENGTH_SHORT).show();
                            // Any client error also ends a pending ready request; otherwise
                            // onToggleReadyClicked would ignore every later tap.
                            readyRequestInFlight = false;
                        }
                    });
                }
            });

            // If the client holds a saved session, the previous room is resumed right away at
            // startup; the room's snapshots then choose the screen.
            if (client.hasSavedSession()) {
                client.resumeRoom();
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Network init: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public entry point that retries resumeRoom when the client has a saved session. Failures are
     * only logged, and with a null client nothing happens.
     */
    public void onResume() {
        if (client != null) {
            try {
                if (client.hasSavedSession()) {
                    client.resumeRoom();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ── CONNECTION STATE HANDLING ──
    private void handleConnectionState(String state) {
        // Stores the raw state, then maps known states (case-insensitive) to a label and color. An
        // unknown state is shown as "● " plus the raw text in gray.
        currentConnectionState = state;
        String stateText;
        int stateColor;

        if ("connected".equalsIgnoreCase(state)) {
            stateText = "● Connected";
            stateColor = Color.rgb(74, 222, 128); // Green
        } else if ("reconnecting".equalsIgnoreCase(state)) {
            stateText = "● Reconnecting...";
            stateColor = Color.rgb(250, 204, 21); // Yellow
        } else if ("connecting".equalsIgnoreCase(state)) {
            stateText = "● Connecting...";
            stateColor = Color.rgb(96, 165, 250); // Blue
        } else if ("disconnected".equalsIgnoreCase(state)) {
            stateText = "● Disconnected";
            stateColor = Color.rgb(248, 113, 113); // Red
        } else if ("ended".equalsIgnoreCase(state)) {
            stateText = "● Room Ended";
            stateColor = Color.rgb(148, 163, 184); // Gray
        } else {
            stateText = "● " + state;
            stateColor = Color.rgb(148, 163, 184); // Gray
        }

        if (connectionStatusBadge != null) {
            // Strips the "● " prefix and adds "Server", so "● Connected" becomes "● Server
            // Connected". Every branch above starts with "● ", so the substring always applies.
            connectionStatusBadge.setText("● Server " + (stateText.startsWith("● ") ? stateText.substring(2) : stateText));
            connectionStatusBadge.setTextColor(stateColor);
        }
        if (roomConnectionStatusBadge != null) {
            roomConnectionStatusBadge.setText(stateText);
            roomConnectionStatusBadge.setTextColor(stateColor);
        }
        // The in-game warning is tied to online mode. "reconnecting" shows the pause message; any
        // other non-connected state shows its raw text, for example "⚠️ Connection: disconnected".
        // Moves are blocked separately, in handleSquareClick, through client.isConnected().
        if (gameConnectionBadge != null) {
            if (isOnlineMode) {
                if (!"connected".equalsIgnoreCase(state)) {
                    gameConnectionBadge.setVisibility(VISIBLE);
                    String msg = "reconnecting".equalsIgnoreCase(state) ?
                            "⚠️ Reconnecting to match... Board paused" : "⚠️ Connection: " + state;
                    gameConnectionBadge.setText(msg);
                } else {
                    gameConnectionBadge.setVisibility(GONE);
                }
            } else {
                gameConnectionBadge.setVisibility(GONE);
            }
        }
    }

    // ── EVENT DISPATCH HANDLING ──
    private void handleServerEvent(JSONObject event) {
        // Dispatches on the event's "type" field. A missing type becomes "" and, like any unknown
        // type, is ignored.
        if (event == null) return;
        String type = event.optString("type", "");

        if ("identity".equals(type)) {
            // optString with a null fallback leaves localPlayerId null when the field is absent,
            // so no roster entry will match.
            localPlayerId = event.optString("playerId", null);
        } else if ("snapshot".equals(type)) {
            parseServerSnapshot(event);
        } else if ("action_uncertain".equals(type)) {
            Toast.makeText(getContext(), "Move pending server confirmation...", Toast.LENGTH_SHORT).show();
        } else if ("accepted".equals(type)) {
            // Recovered optimistic action
            if (event.optBoolean("recovered", false)) {
                Toast.makeText(getContext(), "Move recovered successfully", Toast.LENGTH_SHORT).show();
            }
        } else if ("room_closed".equals(type)) {
            // Returns to the main lobby. That clears only lobby fields; the last board and game
            // status stay until the next game starts.
            String reason = event.optString("reason", "Room ended or expired");
            Toast.makeText(getContext(), "Room closed: " + reason, Toast.LENGTH_SHORT).show();
            returnToMainLobby();
        } else if ("error".equals(type)) {
            String errMsg = event.optString("message", "Unknown error");
            Toast.makeText(getContext(), "Server error: " + errMsg, Toast.LENGTH_SHORT).show();
            // A server error also ends a pending ready request, just as onError does.
            readyRequestInFlight = false;
        }
    }

    /**
     * Rebuilds the roster and lobby flags from the snapshot and refreshes the lobby views. It then
     * uses "phase" to decide between the game screen and the room lobby. A missing "code" keeps
     * the previous room code, and a missing "phase" counts as "lobby".
     */
    private void parseServerSnapshot(JSONObject event) {
        currentRoomCode = event.optString("code", currentRoomCode);
        String phase = event.optString("phase", "lobby");
        JSONArray playersArray = event.optJSONArray("players");

        roomPlayersList.clear();
        int connectedCount = 0;
        // allReady starts true and only falls, so an empty player list leaves it true;
        // canStartMatch still stays false because connectedCount is then 0.
        boolean allReady = true;
        boolean myReadyStatus = false;

        if (playersArray != null) {
            for (int i = 0; i < playersArray.length(); i++) {
                JSONObject pObj = playersArray.optJSONObject(i);
                if (pObj == null) continue;

                String pId = pObj.optString("id");
                String pName = pObj.optString("name", "Player " + (i + 1));
                // Roster position fixes the color: index 0 is White, any later index is Black. For
                // example, if the local id is the second entry, myColor becomes "b" and
                // opponentName becomes the first entry's name.
                boolean isP1 = i == 0;
                boolean ready = pObj.optBoolean("ready", false);
                // A player with no "connected" field counts as connected.
                boolean connected = pObj.optBoolean("connected", true);

                if (connected) connectedCount++;
                if (!ready) allReady = false;

                // check if it's us
                if (pId != null && pId.equals(localPlayerId)) {
                    myColor = isP1 ? "w" : "b"; // Player 1 is White, Player 2 is Black
                    myReadyStatus = ready;
                } else {
                    // With more than two entries, the last non-local entry wins as opponentName.
                    opponentName = pName;
                }

                String colorIcon = isP1 ? " (White ⚪)" : " (Black ⚫)";
                // For example, a connected but unready player gets the row "Name (Black ⚫) -
                // WAITING ⏳".
                String statusIcon = connected ? (ready ? "READY ✅" : "WAITING ⏳") : "DISCONNECTED ❌";
                roomPlayersList.add(pName + colorIcon + " - " + statusIcon);
            }
        }

        // If the local player is not in the list, this resets to false.
        isReadyInLobby = myReadyStatus;
        readyRequestInFlight = false;
        // For example, two connected players with one unready gives false, and the start button
        // stays disabled.
        canStartMatch = connectedCount >= 2 && allReady;

        // Render Lobby players roster
        updateRoomLobbyUI();

        // State-based Transition handling
        if ("playing".equalsIgnoreCase(phase) || "finished".equalsIgnoreCase(phase)) {
            isOnlineMode = true;
            if (screenState != ScreenState.PLAYING) {
                // The reset must come before parseGameState, because that method can only turn
                // castling rights off. Within an ongoing game, rights therefore only narrow
                // between snapshots.
                canCastleW_K = true; canCastleW_Q = true;
                canCastleB_K = true; canCastleB_Q = true;
            }
            // Without a "state" object, the previous board and status stay and are shown again.
            JSONObject stateObj = event.optJSONObject("state");
            if (stateObj != null) {
                parseGameState(stateObj);
            }
            if (screenState != ScreenState.PLAYING) {
                // showScreen sets the board orientation from myColor, which was already set by the
                // roster loop above.
                showScreen(ScreenState.PLAYING);
            }
            updateGameUI();
        } else if ("lobby".equalsIgnoreCase(phase)) {
            // Only the "lobby" phase moves to the room lobby; any other phase leaves the current
            // screen as it is.
            if (screenState != ScreenState.ROOM_LOBBY) {
                showScreen(ScreenState.ROOM_LOBBY);
            }
        }
    }

    /**
     * Copies the server's game state into the shared fields. The board is written in place into
     * the existing currentBoard array. Afterwards the caller's updateGameUI shows the result.
     */
    private void parseGameState(JSONObject stateObj) {
        try {
            JSONArray boardArray = stateObj.optJSONArray("board");
            // A board without exactly 8 rows is skipped completely. A row without exactly 8
            // entries is skipped on its own and keeps its old squares.
            if (boardArray != null && boardArray.length() == 8) {
                for (int r = 0; r < 8; r++) {
                    JSONArray rowArray = boardArray.optJSONArray(r);
                    if (rowArray != null && rowArray.length() == 8) {
                        for (int c = 0; c < 8; c++) {
                            // JSON null marks an empty square and becomes a Java null, matching
                            // the local board.
                            if (rowArray.isNull(c)) {
                                currentBoard[r][c] = null;
                            } else {
                                currentBoard[r][c] = rowArray.optString(c);
                            }
                        }
                    }
                }
            }
            // A right is lost for good once its king or rook is seen off its home square.
            canCastleW_K &= "wK".equals(currentBoard[7][4]) && "wR".equals(currentBoard[7][7]);
            // For example, once the White king leaves [7][4], both White flags become false, and
            // &= keeps them false even if the king later returns to that square.
            canCastleW_Q &= "wK".equals(currentBoard[7][4]) && "wR".equals(currentBoard[7][0]);
            canCastleB_K &= "bK".equals(currentBoard[0][4]) && "bR".equals(currentBoard[0][7]);
            canCastleB_Q &= "bK".equals(currentBoard[0][4]) && "bR".equals(currentBoard[0][0]);

            String turnStr = stateObj.optString("turn", "w");
            // An empty "turn" string falls back to 'w'; otherwise only its first character is
            // kept.
            currentTurn = turnStr.isEmpty() ? 'w' : turnStr.charAt(0);
            gameStatus = stateObj.optString("status", "playing");
            winner = stateObj.optString("winner", null);
            // Both a JSON null and the literal text "null" that optString may return are treated
            // as no winner.
            if (stateObj.isNull("winner") || "null".equals(winner)) {
                winner = null;
            }

            String checkStr = stateObj.optString("check", null);
            // Null, the text "null" and an empty string all mean no king is in check.
            checkColor = (checkStr == null || "null".equals(checkStr) || checkStr.isEmpty()) ? null : checkStr;

            // Last move highlight
            JSONObject lastMoveObj = stateObj.optJSONObject("lastMove");
            // The highlight changes only when "lastMove" has both arrays. Missing coordinates read
            // as 0 through optInt, and a missing "lastMove" keeps the previous highlight.
            if (lastMoveObj != null) {
                JSONArray fromArr = lastMoveObj.optJSONArray("from");
                JSONArray toArr = lastMoveObj.optJSONArray("to");
                if (fromArr != null && toArr != null) {
                    chessBoardView.setLastMove(fromArr.optInt(0), fromArr.optInt(1), toArr.optInt(0), toArr.optInt(1));
                }
            }

            // Captured pieces syncing
            capturedWhite.clear();
            // Both capture lists are replaced wholesale by the server's "w" and "b" arrays, so an
            // absent "captured" object empties them.
            capturedBlack.clear();
            JSONObject capturedObj = stateObj.optJSONObject("captured");
            if (capturedObj != null) {
                JSONArray capWhiteArr = capturedObj.optJSONArray("w");
                if (capWhiteArr != null) {
                    for (int i = 0; i < capWhiteArr.length(); i++) {
                        capturedWhite.add(capWhiteArr.optString(i));
                    }
                }
                JSONArray capBlackArr = capturedObj.optJSONArray("b");
                if (capBlackArr != null) {
                    for (int i = 0; i < capBlackArr.length(); i++) {
                        capturedBlack.add(capBlackArr.optString(i));
                    }
                }
            }

            // History syncing
            moveHistory.clear();
            // History is rebuilt from the entries' "san" fields. Entries that are not objects are
            // skipped, and a missing "san" shows as "move".
            JSONArray historyArr = stateObj.optJSONArray("history");
            if (historyArr != null) {
                for (int i = 0; i < historyArr.length(); i++) {
                    JSONObject mObj = historyArr.optJSONObject(i);
                    if (mObj != null) {
                        moveHistory.add(mObj.optString("san", "move"));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops parsing where it happened. The fields set before that point keep
            // their new values, and the exception is only logged.
            e.printStackTrace();
        }
    }

    // ── UI LAYOUT CONSTRUCTION ──
    private void buildUI(Context context) {
        // All three screens are created and added up front, because showScreen and the update
        // methods assume every container and view exists.
        buildMainLobbyView(context);
        addView(mainLobbyScrollView);

        buildRoomLobbyView(context);
        addView(roomLobbyContainer);

        buildGameView(context);
        addView(gameContainer);
    }

    private void showScreen(ScreenState state) {
        // Records the state first, since handleSquareClick, parseServerSnapshot and handleBack
        // read screenState.
        this.screenState = state;
        mainLobbyScrollView.setVisibility(state == ScreenState.MAIN_LOBBY ? VISIBLE : GONE);
        roomLobbyContainer.setVisibility(state == ScreenState.ROOM_LOBBY ? VISIBLE : GONE);
        gameContainer.setVisibility(state == ScreenState.PLAYING ? VISIBLE : GONE);

        // Board init orientation check
        if (state == ScreenState.PLAYING) {
            boolean flipNeeded = (isOnlineMode && "b".equals(myColor)); // Black plays bottom (flipped)
            // Every switch to PLAYING resets the orientation: flipped for Black online, unflipped
            // otherwise. A manual flip lasts only until the next switch.
            chessBoardView.setFlipped(flipNeeded);
            updateGameUI();
        }
    }

    // ── MAIN LOBBY SCREEN ──
    private void buildMainLobbyView(Context context) {
        // Builds the scrollable main screen: a status badge, titles, then cards for the display
        // name, hosting, joining by code and offline play. Each button calls its own handler.
        mainLobbyScrollView = new ScrollView(context);
        mainLobbyScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mainLobbyContainer = new LinearLayout(context);
        mainLobbyContainer.setOrientation(LinearLayout.VERTICAL);
        mainLobbyContainer.setPadding(dp(20), dp(36), dp(20), dp(36));

        // Status badge
        connectionStatusBadge = new TextView(context);
        // Placeholder text; the first handleConnectionState call replaces both the text and the
        // color.
        connectionStatusBadge.setText("● IxleDor Server Ready");
        connectionStatusBadge.setTextColor(Color.rgb(74, 222, 128));
        connectionStatusBadge.setTextSize(13);
        connectionStatusBadge.setTypeface(Typeface.DEFAULT_BOLD);
        connectionStatusBadge.setGravity(Gravity.CENTER);
        mainLobbyContainer.addView(connectionStatusBadge);

        TextView title = new TextView(context);
        title.setText("Multiplayer Chess");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(12), 0, dp(4));
        mainLobbyContainer.addView(title);

        TextView subtitle = new TextView(context);
        subtitle.setText("Play online rooms with real-time chess validation");
        subtitle.setTextColor(Color.rgb(148, 163, 184));
        subtitle.setTextSize(14);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, 0, 0, dp(24));
        mainLobbyContainer.addView(subtitle);

        // Display name input card
        LinearLayout nameCard = createCardLayout(context);
        TextView nameLabel = new TextView(context);
        nameLabel.setText("YOUR DISPLAY NAME");
        nameLabel.setTextColor(Color.rgb(148, 163, 184));
        nameLabel.setTextSize(11);
        nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
        nameCard.addView(nameLabel);

        nameInput = new EditText(context);
        // Shows the name that loadSavedName picked or generated; the create and join handlers read
        // it back when tapped.
        nameInput.setText(myName);
        nameInput.setTextColor(Color.WHITE);
        nameInput.setTextSize(16);
        nameInput.setSingleLine(true);
        nameInput.setBackgroundColor(Color.TRANSPARENT);
        nameInput.setPadding(0, dp(8), 0, dp(8));
        nameCard.addView(nameInput);
        mainLobbyContainer.addView(nameCard);

        // Host game card
        LinearLayout hostCard = createCardLayout(context);
        TextView hostTitle = new TextView(context);
        hostTitle.setText("HOST NEW ONLINE GAME");
        hostTitle.setTextColor(Color.rgb(203, 213, 225));
        hostTitle.setTextSize(14);
        hostTitle.setTypeface(Typeface.DEFAULT_BOLD);
        hostCard.addView(hostTitle);

        TextView hostDesc = new TextView(context);
        hostDesc.setText("Create a server room, receive an invitation code, and wait for an opponent in the lobby.");
        hostDesc.setTextColor(Color.rgb(148, 163, 184));
        hostDesc.setTextSize(12);
        hostDesc.setPadding(0, dp(4), 0, dp(14));
        hostCard.addView(hostDesc);

        Button createBtn = createStyledButton(context, "Create Online Game Room", Color.rgb(37, 99, 235));
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onCreateRoomClicked();
            }
        });
        hostCard.addView(createBtn);
        mainLobbyContainer.addView(hostCard);

        // Join screen card
        LinearLayout joinCard = createCardLayout(context);
        TextView joinTitle = new TextView(context);
        joinTitle.setText("JOIN WITH ROOM CODE");
        joinTitle.setTextColor(Color.rgb(203, 213, 225));
        joinTitle.setTextSize(14);
        joinTitle.setTypeface(Typeface.DEFAULT_BOLD);
        joinCard.addView(joinTitle);

        TextView joinDesc = new TextView(context);
        joinDesc.setText("Enter the room code shared by your friend to join their lobby:");
        joinDesc.setTextColor(Color.rgb(148, 163, 184));
        joinDesc.setTextSize(12);
        joinDesc.setPadding(0, dp(4), 0, dp(12));
        joinCard.addView(joinDesc);

        roomCodeInput = new EditText(context);
        roomCodeInput.setHint("Enter Room Code (e.g. ABCD)");
        roomCodeInput.setHintTextColor(Color.rgb(100, 116, 139));
        roomCodeInput.setTextColor(Color.WHITE);
        roomCodeInput.setTextSize(16);
        roomCodeInput.setSingleLine(true);
        // setAllCaps changes only how the text is displayed, so onJoinRoomClicked still
        // upper-cases the typed code itself.
        roomCodeInput.setAllCaps(true);
        
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.rgb(15, 23, 42));
        inputBg.setCornerRadius(dp(8));
        inputBg.setStroke(dp(1), Color.rgb(51, 65, 85));
        roomCodeInput.setBackground(inputBg);
        roomCodeInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        joinCard.addView(roomCodeInput);

        Button connectBtn = createStyledButton(context, "Connect to Room", Color.rgb(16, 185, 129));
        LinearLayout.LayoutParams conLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        conLp.setMargins(0, dp(12), 0, 0);
        connectBtn.setLayoutParams(conLp);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onJoinRoomClicked();
            }
        });
        joinCard.addView(connectBtn);
        mainLobbyContainer.addView(joinCard);

        // Quick Offline practice
        LinearLayout practiceCard = createCardLayout(context);
        TextView practiceTitle = new TextView(context);
        practiceTitle.setText("PASS & PLAY / SOLO PRACTICE");
        practiceTitle.setTextColor(Color.rgb(203, 213, 225));
        practiceTitle.setTextSize(14);
        practiceTitle.setTypeface(Typeface.DEFAULT_BOLD);
        practiceCard.addView(practiceTitle);

        TextView practiceDesc = new TextView(context);
        practiceDesc.setText("Practice chess moves, test check & checkmate rules offline on this device.");
        practiceDesc.setTextColor(Color.rgb(148, 163, 184));
        practiceDesc.setTextSize(12);
        practiceDesc.setPadding(0, dp(4), 0, dp(14));
        practiceCard.addView(practiceDesc);

        Button practiceBtn = createStyledButton(context, "Start Pass & Play (Offline)", Color.rgb(71, 85, 105));
        practiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startPassAndPlayMode();
            }
        });
        practiceCard.addView(practiceBtn);
        mainLobbyContainer.addView(practiceCard);

        mainLobbyScrollView.addView(mainLobbyContainer);
    }

    private void onCreateRoomClicked() {
        // Saves the typed name (or keeps the current one if the field is blank) before checking
        // the client, so the name persists even when the request cannot be sent.
        String inputStr = nameInput.getText().toString().trim();
        saveName(inputStr.isEmpty() ? myName : inputStr);

        if (client == null) {
            Toast.makeText(getContext(), "Multiplayer client not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getContext(), "Creating server room...", Toast.LENGTH_SHORT).show();
        // Nothing changes on screen here; the room lobby appears when the server's first snapshot
        // with the "lobby" phase arrives.
        client.createServerRoom(myName, 2, RULES_VERSION);
    }

    private void onJoinRoomClicked() {
        String inputStr = nameInput.getText().toString().trim();
        saveName(inputStr.isEmpty() ? myName : inputStr);

        // Normalizes the code, so " abcd " becomes "ABCD"; an empty result is rejected before the
        // client is checked.
        String codeStr = roomCodeInput.getText().toString().trim().toUpperCase();
        if (codeStr.isEmpty()) {
            Toast.makeText(getContext(), "Please enter a valid room code", Toast.LENGTH_SHORT).show();
            return;
        }
        if (client == null) {
            Toast.makeText(getContext(), "Multiplayer client not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getContext(), "Connecting to room " + codeStr + "...", Toast.LENGTH_SHORT).show();
        client.joinRoom(myName, codeStr);
    }

    // ── ROOM LOBBY SCREEN ──
    private void buildRoomLobbyView(Context context) {
        // Builds the room lobby: connection badge, room-code panel with a copy button, roster
        // card, and ready, start and leave buttons. updateRoomLobbyUI later fills in the parts
        // that change.
        roomLobbyContainer = new LinearLayout(context);
        roomLobbyContainer.setOrientation(LinearLayout.VERTICAL);
        roomLobbyContainer.setPadding(dp(20), dp(36), dp(20), dp(36));

        TextView title = new TextView(context);
        title.setText("Game Room Lobby");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        roomLobbyContainer.addView(title);

        roomConnectionStatusBadge = new TextView(context);
        roomConnectionStatusBadge.setText("● Connected");
        roomConnectionStatusBadge.setTextColor(Color.rgb(74, 222, 128));
        roomConnectionStatusBadge.setTextSize(12);
        roomConnectionStatusBadge.setTypeface(Typeface.DEFAULT_BOLD);
        roomConnectionStatusBadge.setGravity(Gravity.CENTER);
        roomConnectionStatusBadge.setPadding(0, dp(4), 0, dp(4));
        roomLobbyContainer.addView(roomConnectionStatusBadge);

        // Room code Display
        LinearLayout codeContainer = new LinearLayout(context);
        codeContainer.setOrientation(LinearLayout.VERTICAL);
        codeContainer.setGravity(Gravity.CENTER);
        GradientDrawable codeBg = new GradientDrawable();
        codeBg.setColor(Color.rgb(30, 41, 59));
        codeBg.setCornerRadius(dp(12));
        codeBg.setStroke(dp(1), Color.rgb(59, 130, 246));
        codeContainer.setBackground(codeBg);
        codeContainer.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(0, dp(16), 0, dp(20));
        codeContainer.setLayoutParams(clp);

        TextView codeTitle = new TextView(context);
        codeTitle.setText("ROOM INVITATION CODE");
        codeTitle.setTextColor(Color.rgb(148, 163, 184));
        codeTitle.setTextSize(11);
        codeTitle.setTypeface(Typeface.DEFAULT_BOLD);
        codeContainer.addView(codeTitle);

        roomCodeText = new TextView(context);
        // Shown until a snapshot provides a code; updateRoomLobbyUI falls back to the same "----"
        // when currentRoomCode is null.
        roomCodeText.setText("----");
        roomCodeText.setTextColor(Color.rgb(250, 204, 21)); // Gold
        roomCodeText.setTextSize(32);
        roomCodeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        roomCodeText.setPadding(0, dp(4), 0, dp(8));
        codeContainer.addView(roomCodeText);

        Button copyButton = createStyledButton(context, "Copy Room Code", Color.rgb(51, 65, 85));
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Does nothing, without any message, when no room code is known yet.
                if (currentRoomCode != null && !currentRoomCode.isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Chess Room Code", currentRoomCode);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "Room Code copied: " + currentRoomCode, Toast.LENGTH_SHORT).show();
                }
            }
        });
        codeContainer.addView(copyButton);
        roomLobbyContainer.addView(codeContainer);

        // Players Roster List
        LinearLayout rosterCard = createCardLayout(context);
        TextView rosterTitle = new TextView(context);
        rosterTitle.setText("CONNECTED PLAYERS");
        rosterTitle.setTextColor(Color.rgb(148, 163, 184));
        rosterTitle.setTextSize(11);
        rosterTitle.setTypeface(Typeface.DEFAULT_BOLD);
        rosterCard.addView(rosterTitle);

        playerRosterContainer = new LinearLayout(context);
        playerRosterContainer.setOrientation(LinearLayout.VERTICAL);
        playerRosterContainer.setPadding(0, dp(8), 0, dp(8));
        rosterCard.addView(playerRosterContainer);
        roomLobbyContainer.addView(rosterCard);

        // Ready / Start buttons
        readyButton = createStyledButton(context, "Toggle Ready", Color.rgb(16, 185, 129));
        LinearLayout.LayoutParams rdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rdLp.setMargins(0, dp(16), 0, dp(10));
        readyButton.setLayoutParams(rdLp);
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onToggleReadyClicked();
            }
        });
        roomLobbyContainer.addView(readyButton);

        startMatchButton = createStyledButton(context, "Start Chess Match", Color.rgb(37, 99, 235));
        startMatchButton.setEnabled(false); // Initially disabled until ready
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.setMargins(0, 0, 0, dp(10));
        startMatchButton.setLayoutParams(stLp);
        startMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onStartMatchClicked();
            }
        });
        roomLobbyContainer.addView(startMatchButton);

        Button leaveRoomButton = createStyledButton(context, "Leave Room", Color.rgb(225, 29, 72));
        leaveRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onLeaveRoomClicked();
            }
        });
        roomLobbyContainer.addView(leaveRoomButton);
    }

    /**
     * Brings the lobby views in line with the fields parseServerSnapshot just set: room code,
     * roster rows, ready button style and start button state. Each view is null-checked before
     * use.
     */
    private void updateRoomLobbyUI() {
        if (roomCodeText != null) {
            roomCodeText.setText(currentRoomCode != null ? currentRoomCode : "----");
        }
        if (playerRosterContainer != null) {
            // Roster rows are removed and recreated on every call rather than updated, so the row
            // count always matches roomPlayersList.
            playerRosterContainer.removeAllViews();
            if (roomPlayersList.isEmpty()) {
                TextView empty = new TextView(getContext());
                empty.setText("Waiting for players to join...");
                empty.setTextColor(Color.rgb(148, 163, 184));
                empty.setPadding(0, dp(6), 0, dp(6));
                playerRosterContainer.addView(empty);
            } else {
                for (int i = 0; i < roomPlayersList.size(); i++) {
                    TextView pRow = new TextView(getContext());
                    pRow.setText(roomPlayersList.get(i));
                    pRow.setTextColor(Color.WHITE);
                    pRow.setTextSize(14);
                    pRow.setTypeface(Typeface.DEFAULT_BOLD);
                    pRow.setPadding(0, dp(6), 0, dp(6));
                    playerRosterContainer.addView(pRow);
                }
            }
        }

        // The label shows the server-confirmed ready state; a pending request does not change it
        // until the next snapshot.
        if (readyButton != null) {
            if (isReadyInLobby) {
                readyButton.setText("Status: READY ✅ (Tap to Unready)");
                readyButton.setBackground(createButtonDrawable(Color.rgb(13, 148, 136)));
            } else {
                readyButton.setText("Tap to Mark READY");
                readyButton.setBackground(createButtonDrawable(Color.rgb(16, 185, 129)));
            }
        }

        // Enabled exactly when canStartMatch is true, so the button follows every snapshot.
        if (startMatchButton != null) {
            startMatchButton.setEnabled(canStartMatch);
            if (canStartMatch) {
                startMatchButton.setText("Start Chess Match ▶");
                startMatchButton.setBackground(createButtonDrawable(Color.rgb(37, 99, 235)));
            } else {
                startMatchButton.setText("Waiting for 2 Ready Players...");
                startMatchButton.setBackground(createButtonDrawable(Color.rgb(71, 85, 105)));
            }
        }
    }

    /**
     * Sends the opposite of the last confirmed state and then ignores taps until a snapshot or an
     * error clears the flag. With a null client nothing is sent and the flag stays false.
     */
    private void onToggleReadyClicked() {
        if (readyRequestInFlight) return;
        if (client != null) {
            readyRequestInFlight = true;
            client.setReady(!isReadyInLobby);
        }
    }

    /**
     * Rechecks canStartMatch even though the button is disabled in the same case.
     */
    private void onStartMatchClicked() {
        if (canStartMatch && client != null) {
            client.startGame();
        }
    }

    /**
     * Leaves on the server when possible, but returns to the main lobby in either case, without
     * waiting for a reply.
     */
    private void onLeaveRoomClicked() {
        if (client != null) {
            client.leaveRoom();
        }
        returnToMainLobby();
    }

    // ── CHESS BOARD GAME ARENA VIEW ──
    private void buildGameView(Context context) {
        // Builds the game screen top to bottom: reconnect badge, opponent row, status banner,
        // square board, player row, move-history strip and action buttons. Board taps are routed
        // to handleSquareClick.
        gameContainer = new LinearLayout(context);
        gameContainer.setOrientation(LinearLayout.VERTICAL);
        gameContainer.setPadding(dp(12), dp(24), dp(12), dp(12));

        // Reconnection status overlay block
        gameConnectionBadge = new TextView(context);
        // Starts hidden; handleConnectionState decides its visibility and text.
        gameConnectionBadge.setText("⚠️ Reconnecting to match... Board paused");
        gameConnectionBadge.setTextColor(Color.WHITE);
        gameConnectionBadge.setTextSize(12);
        gameConnectionBadge.setTypeface(Typeface.DEFAULT_BOLD);
        gameConnectionBadge.setGravity(Gravity.CENTER);
        GradientDrawable bgReconnect = new GradientDrawable();
        bgReconnect.setColor(Color.rgb(180, 83, 9)); // Warning amber
        bgReconnect.setCornerRadius(dp(6));
        gameConnectionBadge.setBackground(bgReconnect);
        gameConnectionBadge.setPadding(dp(8), dp(4), dp(8), dp(4));
        gameConnectionBadge.setVisibility(GONE);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.setMargins(0, 0, 0, dp(6));
        gameContainer.addView(gameConnectionBadge, badgeLp);

        // Opponent Info Row
        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(dp(4), dp(4), dp(4), dp(6));

        opponentInfoText = new TextView(context);
        opponentInfoText.setText("Opponent (Black ⚫)");
        opponentInfoText.setTextColor(Color.WHITE);
        opponentInfoText.setTextSize(15);
        opponentInfoText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        topRow.addView(opponentInfoText, topLp);

        opponentCapturedText = new TextView(context);
        opponentCapturedText.setText("");
        opponentCapturedText.setTextColor(Color.rgb(203, 213, 225));
        opponentCapturedText.setTextSize(13);
        topRow.addView(opponentCapturedText);
        gameContainer.addView(topRow);

        // Game Turn Status Label
        gameStatusBanner = new TextView(context);
        gameStatusBanner.setText("White's Turn to Move");
        gameStatusBanner.setTextColor(Color.rgb(248, 250, 252));
        gameStatusBanner.setTextSize(14);
        gameStatusBanner.setTypeface(Typeface.DEFAULT_BOLD);
        gameStatusBanner.setGravity(Gravity.CENTER);
        GradientDrawable bannerBg = new GradientDrawable();
        bannerBg.setColor(Color.rgb(30, 41, 59));
        bannerBg.setCornerRadius(dp(8));
        gameStatusBanner.setBackground(bannerBg);
        gameStatusBanner.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams bannerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerLp.setMargins(0, 0, 0, dp(8));
        gameContainer.addView(gameStatusBanner, bannerLp);

        // Chess Board Matrix View
        chessBoardView = new ChessBoardView(context);
        chessBoardView.setOnSquareSelectedListener(new ChessBoardView.OnSquareSelectedListener() {
            @Override
            public void onSquareSelected(int row, int col) {
                handleSquareClick(row, col);
            }
        });
        // The board is square, with a side equal to the screen width minus the container's 12dp
        // padding on each side. For example, 1080 px at density 3 gives 1080 - 72 = 1008 px. It is
        // measured once, when the view is built.
        int screenW = getResources().getDisplayMetrics().widthPixels - dp(24);
        LinearLayout.LayoutParams boardLp = new LinearLayout.LayoutParams(screenW, screenW);
        boardLp.gravity = Gravity.CENTER_HORIZONTAL;
        gameContainer.addView(chessBoardView, boardLp);

        // Player Row
        LinearLayout playerRow = new LinearLayout(context);
        playerRow.setOrientation(LinearLayout.HORIZONTAL);
        playerRow.setGravity(Gravity.CENTER_VERTICAL);
        playerRow.setPadding(dp(4), dp(8), dp(4), dp(4));

        playerInfoText = new TextView(context);
        playerInfoText.setText("You (White ⚪)");
        playerInfoText.setTextColor(Color.WHITE);
        playerInfoText.setTextSize(15);
        playerInfoText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams pInfoLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        playerRow.addView(playerInfoText, pInfoLp);

        playerCapturedText = new TextView(context);
        playerCapturedText.setText("");
        playerCapturedText.setTextColor(Color.rgb(203, 213, 225));
        playerCapturedText.setTextSize(13);
        playerRow.addView(playerCapturedText);
        gameContainer.addView(playerRow);

        // Chess Moves Horizontal History tracking
        moveHistoryScroll = new HorizontalScrollView(context);
        moveHistoryScroll.setHorizontalScrollBarEnabled(false);
        moveHistoryContainer = new LinearLayout(context);
        moveHistoryContainer.setOrientation(LinearLayout.HORIZONTAL);
        moveHistoryContainer.setPadding(dp(4), dp(4), dp(4), dp(6));
        moveHistoryScroll.addView(moveHistoryContainer);
        gameContainer.addView(moveHistoryScroll);

        // Bottom buttons full grid
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, dp(6), 0, 0);

        flipBoardButton = createStyledButton(context, "Flip Board 🔄", Color.rgb(51, 65, 85));
        LinearLayout.LayoutParams flipLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        flipLp.setMargins(0, 0, dp(4), 0);
        flipBoardButton.setLayoutParams(flipLp);
        flipBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flipping changes only the drawing; board coordinates and game state stay the
                // same.
                chessBoardView.setFlipped(!chessBoardView.isFlipped());
            }
        });
        btnRow.addView(flipBoardButton);

        resignButton = createStyledButton(context, "Resign 🏳️", Color.rgb(185, 28, 28));
        LinearLayout.LayoutParams resLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        resLp.setMargins(dp(4), 0, dp(4), 0);
        resignButton.setLayoutParams(resLp);
        resignButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showResignConfirmationDialog();
            }
        });
        btnRow.addView(resignButton);

        leaveGameButton = createStyledButton(context, "Exit Game", Color.rgb(71, 85, 105));
        LinearLayout.LayoutParams leaveLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        leaveLp.setMargins(dp(4), 0, 0, 0);
        leaveGameButton.setLayoutParams(leaveLp);
        leaveGameButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onLeaveGameClicked();
            }
        });
        btnRow.addView(leaveGameButton);
        gameContainer.addView(btnRow);
    }

    // ── CORE GAME LOGIC ACTIONS ──
    private void handleSquareClick(int row, int col) {
        // Checks run in a fixed order before any selection: the game must still be "playing", then
        // online play needs a connection and the local side's turn. After that, a tap on a legal
        // target of the current selection is a move; a tap on a movable own piece selects it;
        // anything else clears the selection.
        if (!"playing".equals(gameStatus)) {
            Toast.makeText(getContext(), "Game over (" + gameStatus + ")", Toast.LENGTH_SHORT).show();
            return;
        }

        // Online input is only accepted while connected
        if (isOnlineMode) {
            // A null or disconnected client blocks input while online, matching the paused warning
            // badge.
            if (client == null || !client.isConnected()) {
                Toast.makeText(getContext(), "Connecting to match... Moves paused", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only interact on your turns for your pieces
            if (currentTurn != myColor.charAt(0)) {
                // For example, with myColor "b" and currentTurn 'w', every tap ends here with a
                // toast.
                Toast.makeText(getContext(), "Wait for opponent's turn", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The piece under the tap is read before the move check, because a tap on an opponent
        // piece that is not a target falls through to the deselect at the end.
        String piece = currentBoard[row][col];

        // A selected piece's targets take priority, so tapping a legal capture square moves there
        // instead of selecting the piece on it.
        if (selectedRow != -1 && selectedCol != -1) {
            // Check if this is valid move target
            boolean isMoveTarget = false;
            // Linear scan over the {row, col} pairs; the first match is enough.
            for (int i = 0; i < activeLegalMoves.size(); i++) {
                int[] m = activeLegalMoves.get(i);
                if (m[0] == row && m[1] == col) {
                    isMoveTarget = true;
                    break;
                }
            }

            if (isMoveTarget) {
                executeMove(selectedRow, selectedCol, row, col);
                // Online, the board does not change here; the server's next snapshot brings the
                // new position.
                clearBoardSelection();
                return;
            }
        }

        // Selection / Toggle of own piece
        if (piece != null) {
            char pieceColor = piece.charAt(0);
            if (pieceColor == currentTurn) {
                // Offline, any piece of the side to move can be picked. Online, the piece must
                // also be the local player's color.
                if (!isOnlineMode || pieceColor == myColor.charAt(0)) {
                    selectedRow = row;
                    selectedCol = col;
                    // The castling flags of the side to move are passed on.
                    boolean canCastleKingside = (currentTurn == 'w' ? canCastleW_K : canCastleB_K);
                    // Both flags come from the side to move, which is also the color of the tapped
                    // piece at this point.
                    boolean canCastleQueenside = (currentTurn == 'w' ? canCastleW_Q : canCastleB_Q);
                    // Legal targets are recomputed from the current board on every selection
                    // rather than cached.
                    activeLegalMoves = ChessEngine.getLegalMovesFrom(currentBoard, row, col, currentTurn, canCastleKingside, canCastleQueenside);

                    // Only the view's highlight is updated here, so no full updateGameUI call is
                    // needed.
                    chessBoardView.setSelectedSquare(row, col);
                    chessBoardView.setLegalMoves(activeLegalMoves);
                    return;
                }
            }
        }

        // Deselect
        clearBoardSelection();
    }

    /**
     * Resets the selection in both this class and the board view; called after every move and on
     * every tap that is not a valid selection.
     */
    private void clearBoardSelection() {
        selectedRow = -1;
        selectedCol = -1;
        activeLegalMoves.clear();
        chessBoardView.clearSelection();
    }

    /**
     * Online, the move is only sent; the confirmed position arrives later as a snapshot. With a
     * null client the move is silently dropped. Offline, the move is applied at once.
     */
    private void executeMove(int r1, int c1, int r2, int c2) {
        if (isOnlineMode) {
            if (client != null) {
                try {
                    // The payload has the form
                    // {"type":"move","from":[r1,c1],"to":[r2,c2],"promoteTo":"Q"}; for example, a
                    // move from [6,4] to [4,4] sends those two pairs.
                    JSONObject payload = new JSONObject();
                    payload.put("type", "move");
                    JSONArray fromArr = new JSONArray();
                    fromArr.put(r1);
                    fromArr.put(c1);
                    JSONArray toArr = new JSONArray();
                    toArr.put(r2);
                    toArr.put(c2);
                    payload.put("from", fromArr);
                    payload.put("to", toArr);
                    payload.put("promoteTo", "Q"); // default auto promote
                    // A JSON or send failure only shows a toast; the selection is still cleared by
                    // the caller.
                    client.sendAction(payload);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Failed to send move: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Local move
            executeLocalMove(r1, c1, r2, c2);
        }
    }

    /**
     * Applies a move locally, then updates castling rights, history, the turn, check and game-over
     * status, and finally refreshes the UI.
     */
    private void executeLocalMove(int r1, int c1, int r2, int c2) {
        // Both squares are read before simulateMove replaces currentBoard, because the mover and
        // the captured piece are needed afterwards.
        String moving = currentBoard[r1][c1];
        String captured = currentBoard[r2][c2];
        // Captures are filed by the side that moved: White taking "bN" adds it to capturedWhite.
        if (captured != null) {
            if (currentTurn == 'w') capturedWhite.add(captured);
            else capturedBlack.add(captured);
        }

        // The board is replaced by ChessEngine's result rather than changed in place here.
        currentBoard = ChessEngine.simulateMove(currentBoard, r1, c1, r2, c2);

        // Rights tracking
        if ("wK".equals(moving)) {
            // A king move removes both of that color's castling rights; a rook move removes only
            // the side of the corner it left, for example a White rook leaving [7][0] clears
            // canCastleW_Q.
            canCastleW_K = false;
            canCastleW_Q = false;
        } else if ("bK".equals(moving)) {
            canCastleB_K = false;
            canCastleB_Q = false;
        } else if ("wR".equals(moving)) {
            if (r1 == 7 && c1 == 0) canCastleW_Q = false;
            if (r1 == 7 && c1 == 7) canCastleW_K = false;
        } else if ("bR".equals(moving)) {
            if (r1 == 0 && c1 == 0) canCastleB_Q = false;
            if (r1 == 0 && c1 == 7) canCastleB_K = false;
        }

        // History entries are two squareToCoord results joined by "->".
        String moveCoord = ChessEngine.squareToCoord(r1, c1) + "->" + ChessEngine.squareToCoord(r2, c2);
        moveHistory.add(moveCoord);
        // Highlights the move on the board right away, since the local path gets no snapshot.
        chessBoardView.setLastMove(r1, c1, r2, c2);

        // Toggle turn
        currentTurn = (currentTurn == 'w' ? 'b' : 'w');
        // The turn is switched first, so the check and game-end tests and the castling flags all
        // apply to the side that must move next.
        boolean canCastleKingside = (currentTurn == 'w' ? canCastleW_K : canCastleB_K);
        boolean canCastleQueenside = (currentTurn == 'w' ? canCastleW_Q : canCastleB_Q);

        // Check checks
        if (ChessEngine.isKingInCheck(currentBoard, currentTurn)) {
            // Stored as a one-letter string so updateGameUI can find that king.
            checkColor = String.valueOf(currentTurn);
        } else {
            checkColor = null;
        }

        // Game over verification
        if (ChessEngine.isCheckmate(currentBoard, currentTurn, canCastleKingside, canCastleQueenside)) {
            // Checkmate is tested before stalemate. The winner is the side that just moved: after
            // White mates, currentTurn is 'b', so winner becomes "w".
            gameStatus = "checkmate";
            winner = (currentTurn == 'w') ? "b" : "w";
            showGameOverDialog("Checkmate! " + ("w".equals(winner) ? "White" : "Black") + " wins!");
        } else if (ChessEngine.isStalemate(currentBoard, currentTurn, canCastleKingside, canCastleQueenside)) {
            gameStatus = "stalemate";
            winner = "draw";
            showGameOverDialog("Stalemate! Game is a draw.");
        }

        // Runs after the dialog is shown; the dialog does not block, so the banner updates behind
        // it.
        updateGameUI();
    }

    /**
     * Copies the shared game fields into the board view and labels. The banner picks the first
     * case that applies: checkmate, stalemate, resignation or forfeit, check, then whose turn it
     * is.
     */
    private void updateGameUI() {
        // Gives the view the current board before the check highlight, which is looked up on that
        // same board.
        chessBoardView.setBoard(currentBoard);

        // Set check lighting
        if (checkColor != null) {
            // If the checked color's king is not found, the highlight is cleared with -1, -1
            // instead.
            int[] kingPos = ChessEngine.findKing(currentBoard, checkColor.charAt(0));
            if (kingPos != null) {
                chessBoardView.setKingInCheck(kingPos[0], kingPos[1]);
            } else {
                chessBoardView.setKingInCheck(-1, -1);
            }
        } else {
            chessBoardView.setKingInCheck(-1, -1);
        }

        // Banner text and styling
        if ("checkmate".equals(gameStatus)) {
            // For example, winner "w" gives "🏆 CHECKMATE! White Wins!" in gold.
            gameStatusBanner.setText("🏆 CHECKMATE! " + ("w".equals(winner) ? "White" : "Black") + " Wins!");
            gameStatusBanner.setTextColor(Color.rgb(250, 204, 21)); // Gold
        } else if ("stalemate".equals(gameStatus)) {
            gameStatusBanner.setText("🤝 STALEMATE! Game is a Draw.");
            gameStatusBanner.setTextColor(Color.rgb(203, 213, 225)); // Silver
        } else if ("resigned".equals(gameStatus) || "forfeit".equals(gameStatus)) {
            // For example, status "forfeit" with winner "b" gives "🏳️ Black Wins by forfeit!".
            gameStatusBanner.setText("🏳️ " + ("w".equals(winner) ? "White" : "Black") + " Wins by " + gameStatus + "!");
            gameStatusBanner.setTextColor(Color.rgb(250, 204, 21)); // Gold
        } else {
            if (checkColor != null) {
                String colorNameStr = "w".equals(checkColor) ? "White King" : "Black King";
                gameStatusBanner.setText("⚠️ CHECK! " + colorNameStr + " is under attack!");
                gameStatusBanner.setTextColor(Color.rgb(239, 68, 68)); // Red
            } else {
                // While a king is in check, this turn text is replaced by the red check banner,
                // even online.
                String colorNameStr = (currentTurn == 'w' ? "White's Turn (⚪)" : "Black's Turn (⚫)");
                if (isOnlineMode) {
                    // For example, myColor "b" with Black to move and no check shows "Black's Turn
                    // (⚫) - YOUR TURN!" in green.
                    boolean isMyTurn = (currentTurn == myColor.charAt(0));
                    gameStatusBanner.setText(colorNameStr + (isMyTurn ? " - YOUR TURN!" : " - Opponent thinking..."));
                    gameStatusBanner.setTextColor(isMyTurn ? Color.rgb(74, 222, 128) : Color.WHITE);
                } else {
                    gameStatusBanner.setText(colorNameStr + " to move");
                    gameStatusBanner.setTextColor(Color.WHITE);
                }
            }
        }

        // Player / opponent info labels
        if (isOnlineMode) {
            // Online labels use the saved name and the snapshot's opponent name; offline labels
            // are fixed per color.
            String meColor = ("w".equals(myColor) ? "White ⚪" : "Black ⚫");
            String oppColor = ("w".equals(myColor) ? "Black ⚫" : "White ⚪");
            playerInfoText.setText(myName + " (" + meColor + ")");
            opponentInfoText.setText(opponentName + " (" + oppColor + ")");
        } else {
            // Offline, Black's labels always sit at the top and White's at the bottom, matching
            // the unflipped board that pass-and-play starts with.
            playerInfoText.setText("White Player (⚪)");
            opponentInfoText.setText("Black Player (⚫)");
        }

        renderCapturedPieces();
        renderMoveHistory();
    }

    private void renderCapturedPieces() {
        // The bottom (player) row shows the player's own captures: capturedBlack for Black online,
        // else capturedWhite. The top (opponent) row shows the other list.
        List<String> playerCaptured = "b".equals(myColor) ? capturedBlack : capturedWhite;
        // Offline myColor is "both", which is not "b", so the bottom row shows White's captures.
        List<String> opponentCaptured = "b".equals(myColor) ? capturedWhite : capturedBlack;
        // Pieces are turned into glyphs separated by spaces, so ["bN","bP"] becomes "♞ ♟". Codes
        // that map to "" still add a space, but trim removes only the leading and trailing ones.
        if (playerCaptured != null && playerCapturedText != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < playerCaptured.size(); i++) {
                sb.append(getPieceSymbol(playerCaptured.get(i))).append(" ");
            }
            // trim removes the trailing separator, so an empty list gives an empty label.
            playerCapturedText.setText(sb.toString().trim());
        }
        if (opponentCaptured != null && opponentCapturedText != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < opponentCaptured.size(); i++) {
                sb.append(getPieceSymbol(opponentCaptured.get(i))).append(" ");
            }
            opponentCapturedText.setText(sb.toString().trim());
        }
    }

    /**
     * Maps a piece code to a glyph using only its second character; the color letter is ignored,
     * so both colors get the same solid glyph.
     */
    private String getPieceSymbol(String piece) {
        // Null or one-character codes return an empty string instead of failing in charAt.
        if (piece == null || piece.length() < 2) return "";
        // Types other than Q, R, B, N and P, including K, fall to the default and return "".
        char type = piece.charAt(1);
        switch (type) {
            case 'Q': return "♛";
            case 'R': return "♜";
            case 'B': return "♝";
            case 'N': return "♞";
            case 'P': return "♟";
            default: return "";
        }
    }

    /**
     * Rebuilds the whole history strip on every update, numbering each entry from 1. Entries [x,
     * y] become chips "1. x" and "2. y", so each side's move has its own number.
     */
    private void renderMoveHistory() {
        if (moveHistoryContainer == null) return;
        // Old chips are removed first, because the history list can shrink when a snapshot
        // replaces it.
        moveHistoryContainer.removeAllViews();
        for (int i = 0; i < moveHistory.size(); i++) {
            TextView t = new TextView(getContext());
            t.setText((i + 1) + ". " + moveHistory.get(i));
            t.setTextColor(Color.rgb(203, 213, 225));
            t.setTextSize(12);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.rgb(30, 41, 59));
            bg.setCornerRadius(dp(4));
            t.setBackground(bg);
            t.setPadding(dp(8), dp(4), dp(8), dp(4));
            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tLp.setMargins(0, 0, dp(6), 0);
            moveHistoryContainer.addView(t, tLp);
        }
        // Automatically scroll to end
        if (moveHistoryScroll != null) {
            // The scroll is posted so it runs after the new chips are laid out; scrolling at once
            // would use the old content width.
            moveHistoryScroll.post(new Runnable() {
                @Override public void run() {
                    moveHistoryScroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * Starts a fresh offline game. It resets the board, turn, status, history, captures, castling
     * rights, selection, last-move highlight and orientation, then opens the game screen. Any
     * online session in the client is left alone.
     */
    private void startPassAndPlayMode() {
        isOnlineMode = false;
        // "both" is not "w" or "b", so capture rows follow the White-bottom layout; the own-color
        // checks apply only online.
        myColor = "both";
        currentBoard = ChessEngine.createInitialBoard();
        currentTurn = 'w';
        gameStatus = "playing";
        winner = null;
        checkColor = null;
        moveHistory.clear();
        capturedWhite.clear();
        capturedBlack.clear();
        // Castling rights must be restored here too, since executeLocalMove only ever clears them.
        canCastleW_K = true; canCastleW_Q = true;
        canCastleB_K = true; canCastleB_Q = true;
        clearBoardSelection();
        // Passing -1 for every coordinate clears the last-move highlight from any earlier game.
        chessBoardView.setLastMove(-1, -1, -1, -1);
        chessBoardView.setFlipped(false);
        showScreen(ScreenState.PLAYING);
        updateGameUI();
    }

    /**
     * Asks for confirmation first. Online, only {"type":"resign"} is sent and the outcome comes
     * back in a snapshot. Offline, the side to move resigns.
     */
    private void showResignConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Resign Match?");
        builder.setMessage("Are you sure you want to resign this chess game?");
        builder.setPositiveButton("Resign", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Online with a null client, the else branch is skipped, so nothing happens.
                if (isOnlineMode && client != null) {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("type", "resign");
                        client.sendAction(payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Local resign handling
                    gameStatus = "resigned";
                    // The winner is the side not on move: with currentTurn 'w', Black wins "by
                    // resignation".
                    winner = (currentTurn == 'w') ? "b" : "w";
                    showGameOverDialog("Game Over: " + ("w".equals(winner) ? "White" : "Black") + " wins by resignation.");
                    updateGameUI();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Shows the result. "Back to Lobby" leaves the game screen; "View Board" only closes the
     * dialog, and the board stays locked because gameStatus is no longer "playing".
     */
    private void showGameOverDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Game Over");
        builder.setMessage(message);
        builder.setPositiveButton("Back to Lobby", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                returnToMainLobby();
            }
        });
        // A null listener just dismisses the dialog, so the final position stays visible.
        builder.setNegativeButton("View Board", null);
        builder.show();
    }

    /**
     * Asks before leaving. Online, the server room is also left; offline, the local game is simply
     * abandoned.
     */
    private void onLeaveGameClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Leave Game?");
        builder.setMessage("Return to main lobby?");
        builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (isOnlineMode && client != null) {
                    client.leaveRoom();
                }
                returnToMainLobby();
            }
        });
        builder.setNegativeButton("Stay", null);
        builder.show();
    }

    /**
     * Shows the main lobby and clears only the room and lobby fields. The board, mode and game
     * status stay until the next game starts or a snapshot arrives.
     */
    private void returnToMainLobby() {
        showScreen(ScreenState.MAIN_LOBBY);
        // Clearing the code makes the copy button do nothing until a new snapshot brings another
        // code.
        currentRoomCode = null;
        isReadyInLobby = false;
        readyRequestInFlight = false;
        canStartMatch = false;
        roomPlayersList.clear();
    }

    /**
     * Public back-press hook that returns true when it handled the press. In a game it opens the
     * leave dialog; in the room lobby it leaves at once; on the main lobby it returns false.
     */
    public boolean handleBack() {
        if (screenState == ScreenState.PLAYING) {
            onLeaveGameClicked();
            return true;
        } else if (screenState == ScreenState.ROOM_LOBBY) {
            onLeaveRoomClicked();
            return true;
        }
        return false;
    }

    /**
     * Public hook that closes the client when one exists.
     */
    public void onDestroy() {
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                // close failures are ignored
            }
        }
    }

    // ── DESIGN HELPERS ──
    private LinearLayout createCardLayout(Context context) {
        // Builds a rounded, bordered card panel. It carries LinearLayout.LayoutParams with a 16dp
        // bottom margin, so it belongs in a LinearLayout parent, as every caller here uses.
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(30, 41, 59));
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), Color.rgb(51, 65, 85));
        card.setBackground(bg);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(16));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Builds a button with the shared style but sets no layout params; callers add their own
     * params or accept the parent's defaults.
     */
    private Button createStyledButton(Context context, String label, int bgColor) {
        Button btn = new Button(context);
        btn.setText(label);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(14);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setBackground(createButtonDrawable(bgColor));
        btn.setPadding(dp(14), dp(10), dp(14), dp(10));
        return btn;
    }

    /**
     * Returns a new rounded drawable on each call, so updateRoomLobbyUI gives buttons fresh
     * backgrounds rather than sharing one drawable.
     */
    private GradientDrawable createButtonDrawable(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(8));
        return d;
    }
}
