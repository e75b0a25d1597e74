/*
 * Chess rules are implemented as static functions over an 8x8 array of two-character piece codes,
 * with null for an empty square. Each piece's pseudo-legal targets feed getLegalMovesFrom, which
 * plays every candidate on a copied board through simulateMove and keeps it only if
 * isSquareAttacked then finds the mover's king unattacked. getAllLegalMoves gathers these moves
 * for a whole side, and checkmate and stalemate differ only in whether the king is in check when
 * that list is empty. No state is shared between calls, so castling rights come in as arguments,
 * because the board alone cannot show whether a king or rook has moved.
 */
package com.ixledor.generatedapp;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure chess rules engine. Board is an 8x8 String[][]; cell content is null
 * for empty or a 2-char piece code like "wK", "bQ" (color then type).
 */
public final class ChessEngine {

    /**
     * Immutable record of one move: source and target row and column, the moving piece code, the
     * captured piece code and a notation string, all set only by the constructor.
     */
    public final static class Move {
        public final int fromR, fromC, toR, toC;
        public final String piece;
        public final String captured;
        public final String san;

        public Move(int fromR, int fromC, int toR, int toC, String piece, String captured, String san) {
            this.fromR = fromR;
            this.fromC = fromC;
            this.toR = toR;
            this.toC = toC;
            this.piece = piece;
            this.captured = captured;
            this.san = san;
        }
    }

    /** Standard chess setup, black at top (row 0), white at bottom (row 7). */
    public static String[][] createInitialBoard() {
        // Each row is its own array, so editing one row never changes another. Both kings start on
        // column 4, which the castling code in getPseudoLegalMoves and simulateMove relies on.
        String[][] b = new String[8][8];
        b[0] = new String[]{"bR", "bN", "bB", "bQ", "bK", "bB", "bN", "bR"};
        b[1] = new String[]{"bP", "bP", "bP", "bP", "bP", "bP", "bP", "bP"};
        b[2] = new String[]{null, null, null, null, null, null, null, null};
        b[3] = new String[]{null, null, null, null, null, null, null, null};
        b[4] = new String[]{null, null, null, null, null, null, null, null};
        b[5] = new String[]{null, null, null, null, null, null, null, null};
        b[6] = new String[]{"wP", "wP", "wP", "wP", "wP", "wP", "wP", "wP"};
        b[7] = new String[]{"wR", "wN", "wB", "wQ", "wK", "wB", "wN", "wR"};
        return b;
    }

    public static String[][] cloneBoard(String[][] b) {
        String[][] c = new String[8][8];
        for (int r = 0; r < 8; r++) {
            // Copying cells is enough to make the boards independent because the cells hold
            // immutable Strings. The source must have 8 rows, each at least 8 long.
            System.arraycopy(b[r], 0, c[r], 0, 8);
        }
        return c;
    }

    public static boolean isInside(int r, int c) {
        return r >= 0 && r < 8 && c >= 0 && c < 8;
    }

    /** Finds the king ("{color}K") on the board. Returns {r,c} or null. */
    public static int[] findKing(String[][] board, char color) {
        // Concatenating a char with a String gives the code, e.g. 'w' gives "wK". The scan goes
        // row by row and returns the first match found.
        String target = color + "K";
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (target.equals(board[r][c])) return new int[]{r, c};
            }
        }
        return null;
    }

    /** True if the given square is attacked by any piece of attacker color {@code attByColor}. */
    public static boolean isSquareAttacked(String[][] board, int r, int c, char attByColor) {
        // Pawns
        int pawnDir = attByColor == 'w' ? 1 : -1; // row offset where an attacking pawn would stand
        // White pawns move toward row 0, so a white pawn that attacks (r, c) stands one row below
        // it. For example, (4, 3) is attacked by a white pawn on (5, 2) or (5, 4).
        int pawnAttRow = r + pawnDir;
        if (isInside(pawnAttRow, c - 1) && (attByColor + "P").equals(board[pawnAttRow][c - 1])) {
            return true;
        }
        if (isInside(pawnAttRow, c + 1) && (attByColor + "P").equals(board[pawnAttRow][c + 1])) {
            return true;
        }

        // Knights
        int[][] knightDeltas = {{-2, -1}, {-2, 1}, {-1, -2}, {-1, 2}, {1, -2}, {1, 2}, {2, -1}, {2, 1}};
        // Knight jumps ignore pieces in between, so only the eight landing squares are checked.
        for (int i = 0; i < knightDeltas.length; i++) {
            int nr = r + knightDeltas[i][0];
            int nc = c + knightDeltas[i][1];
            if (isInside(nr, nc) && (attByColor + "N").equals(board[nr][nc])) return true;
        }

        // Sliding: rook/queen orthogonal
        int[][] orthDirs = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int i = 0; i < orthDirs.length; i++) {
            int dr = orthDirs[i][0];
            int dc = orthDirs[i][1];
            int nr = r + dr;
            int nc = c + dc;
            while (isInside(nr, nc)) {
                String p = board[nr][nc];
                if (p != null) {
                    // Only the first occupied square on a ray matters. An enemy rook or queen
                    // there attacks, and any other piece shields the target.
                    if ((attByColor + "R").equals(p) || (attByColor + "Q").equals(p)) {
                        return true;
                    }
                    break; // any blocker stops this direction
                }
                nr += dr;
                nc += dc;
            }
        }

        // Sliding: bishop/queen diagonal
        int[][] diagDirs = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
        for (int i = 0; i < diagDirs.length; i++) {
            int dr = diagDirs[i][0];
            int dc = diagDirs[i][1];
            int nr = r + dr;
            int nc = c + dc;
            while (isInside(nr, nc)) {
                String p = board[nr][nc];
                if (p != null) {
                    if ((attByColor + "B").equals(p) || (attByColor + "Q").equals(p)) {
                        return true;
                    }
                    break;
                }
                nr += dr;
                nc += dc;
            }
        }

        // King
        int[][] kingDeltas = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
        // An adjacent enemy king counts as an attacker, which stops the legality filter from
        // letting the two kings stand next to each other.
        for (int i = 0; i < kingDeltas.length; i++) {
            int nr = r + kingDeltas[i][0];
            int nc = c + kingDeltas[i][1];
            if (isInside(nr, nc) && (attByColor + "K").equals(board[nr][nc])) return true;
        }

        return false;
    }

    public static boolean isKingInCheck(String[][] board, char color) {
        int[] k = findKing(board, color);
        if (k == null) return true; // a missing king is treated as in check
        // Any color other than 'w' is treated as black, so the opponent is always the other of the
        // two.
        char opp = color == 'w' ? 'b' : 'w';
        return isSquareAttacked(board, k[0], k[1], opp);
    }

    /**
     * Pseudo-legal moves for the piece at (r, c): moves obeying piece-pattern
     * geometry and blockers but ignoring the self-check rule.
     *
     * Castling (king only): {@code canCastleKingside} and
     * {@code canCastleQueenside} are the rights of the moving side. Castling is
     * blocked when the king is currently in check or when a square the king
     * crosses is attacked.
     */
    public static List<int[]> getPseudoLegalMoves(String[][] board, int r, int c,
                                                  boolean canCastleKingside, boolean canCastleQueenside) {
        List<int[]> moves = new ArrayList<>();
        String piece = board[r][c];
        // An empty or too-short cell gives an empty list rather than an exception.
        if (piece == null || piece.length() < 2) return moves;
        char color = piece.charAt(0);
        char type = piece.charAt(1);

        if (type == 'P') {
            // White moves up (-1), black moves down (+1).
            int dir = color == 'w' ? -1 : 1;
            int startRow = color == 'w' ? 6 : 1; // double step only from the start row
            int oneFwd = r + dir;
            // The double step is tested only inside this block, so a pawn can never jump over a
            // piece on the square just ahead. A white pawn on row 6 with rows 5 and 4 empty gets
            // both targets.
            if (isInside(oneFwd, c) && board[oneFwd][c] == null) {
                moves.add(new int[]{oneFwd, c});
                int twoFwd = r + dir * 2;
                if (r == startRow && isInside(twoFwd, c) && board[twoFwd][c] == null) {
                    moves.add(new int[]{twoFwd, c});
                }
            }
            int[] capCols = {c - 1, c + 1};
            for (int i = 0; i < capCols.length; i++) {
                int cc = capCols[i];
                // Pawn captures go one square diagonally forward and need an enemy piece there. An
                // empty diagonal square is never a target.
                if (isInside(oneFwd, cc)) {
                    String target = board[oneFwd][cc];
                    if (target != null && target.charAt(0) != color) {
                        moves.add(new int[]{oneFwd, cc});
                    }
                }
            }
        } else if (type == 'N') {
            int[][] deltas = {{-2, -1}, {-2, 1}, {-1, -2}, {-1, 2}, {1, -2}, {1, 2}, {2, -1}, {2, 1}};
            for (int i = 0; i < deltas.length; i++) {
                int nr = r + deltas[i][0];
                int nc = c + deltas[i][1];
                if (isInside(nr, nc)) {
                    String target = board[nr][nc];
                    if (target == null || target.charAt(0) != color) {
                        moves.add(new int[]{nr, nc});
                    }
                }
            }
        } else if (type == 'B' || type == 'R' || type == 'Q') {
            // A queen collects all eight directions, four diagonal and four orthogonal, and a
            // bishop or rook collects four.
            List<int[]> dirs = new ArrayList<>();
            if (type == 'B' || type == 'Q') {
                dirs.add(new int[]{-1, -1});
                dirs.add(new int[]{-1, 1});
                dirs.add(new int[]{1, -1});
                dirs.add(new int[]{1, 1});
            }
            if (type == 'R' || type == 'Q') {
                dirs.add(new int[]{-1, 0});
                dirs.add(new int[]{1, 0});
                dirs.add(new int[]{0, -1});
                dirs.add(new int[]{0, 1});
            }
            for (int i = 0; i < dirs.size(); i++) {
                int dr = dirs.get(i)[0];
                int dc = dirs.get(i)[1];
                int nr = r + dr;
                int nc = c + dc;
                // Each ray adds empty squares until it reaches the edge or a piece. An enemy
                // piece's square is included, a friendly piece's square is not, and either one
                // ends the ray.
                while (isInside(nr, nc)) {
                    String target = board[nr][nc];
                    if (target == null) {
                        moves.add(new int[]{nr, nc});
                        nr += dr;
                        nc += dc;
                    } else {
                        if (target.charAt(0) != color) moves.add(new int[]{nr, nc});
                        break;
                    }
                }
            }
        } else if (type == 'K') {
            int[][] deltas = {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};
            for (int i = 0; i < deltas.length; i++) {
                int nr = r + deltas[i][0];
                int nc = c + deltas[i][1];
                if (isInside(nr, nc)) {
                    String target = board[nr][nc];
                    if (target == null || target.charAt(0) != color) {
                        moves.add(new int[]{nr, nc});
                    }
                }
            }

            // Castling. Only fires for a king standing on its home square:
            // rights, required-squares-empty, rook-present,
            // king-not-in-check, and no-pass-through-attack.
            char opp = color == 'w' ? 'b' : 'w';
            // Castling is offered only to a king on its home square that is not in check. The
            // rook's presence is checked on the board, so stale rights alone cannot produce a
            // castle.
            if (color == 'w' && r == 7 && c == 4 && !isKingInCheck(board, 'w')) {
                if (canCastleKingside && board[7][5] == null && board[7][6] == null
                        && "wR".equals(board[7][7])
                        && !isSquareAttacked(board, 7, 5, opp)
                        && !isSquareAttacked(board, 7, 6, opp)) {
                    moves.add(new int[]{7, 6});
                }
                // On the queenside the king crosses columns 3 and 2, so only those must be
                // unattacked. Column 1 only needs to be empty for the rook to pass.
                if (canCastleQueenside && board[7][3] == null && board[7][2] == null
                        && board[7][1] == null && "wR".equals(board[7][0])
                        && !isSquareAttacked(board, 7, 3, opp)
                        && !isSquareAttacked(board, 7, 2, opp)) {
                    moves.add(new int[]{7, 2});
                }
            } else if (color == 'b' && r == 0 && c == 4 && !isKingInCheck(board, 'b')) {
                if (canCastleKingside && board[0][5] == null && board[0][6] == null
                        && "bR".equals(board[0][7])
                        && !isSquareAttacked(board, 0, 5, opp)
                        && !isSquareAttacked(board, 0, 6, opp)) {
                    moves.add(new int[]{0, 6});
                }
                if (canCastleQueenside && board[0][3] == null && board[0][2] == null
                        && board[0][1] == null && "bR".equals(board[0][0])
                        && !isSquareAttacked(board, 0, 3, opp)
                        && !isSquareAttacked(board, 0, 2, opp)) {
                    moves.add(new int[]{0, 2});
                }
            }
        }
        return moves;
    }

    /** Clone board, apply a move, and implicitly promote any reached-row pawn to Queen. */
    public static String[][] simulateMove(String[][] board, int fromR, int fromC, int toR, int toC) {
        // All edits go to the copy, so the caller's board is left unchanged; getLegalMovesFrom
        // depends on this.
        String[][] nb = cloneBoard(board);
        String piece = nb[fromR][fromC];
        nb[fromR][fromC] = null;

        // Castling rook transport: a king on its home square that lands on
        // file 6 or 2 drags the matching rook along.
        if ("wK".equals(piece) && fromR == 7 && fromC == 4) {
            if (toC == 6) {
                nb[7][7] = null;
                nb[7][5] = "wR";
            } else if (toC == 2) {
                nb[7][0] = null;
                nb[7][3] = "wR";
            }
        } else if ("bK".equals(piece) && fromR == 0 && fromC == 4) {
            if (toC == 6) {
                nb[0][7] = null;
                nb[0][5] = "bR";
            } else if (toC == 2) {
                nb[0][0] = null;
                nb[0][3] = "bR";
            }
        }

        // Auto-promote: white promotes on row 0 and black on row 7.
        if ("wP".equals(piece) && toR == 0) {
            piece = "wQ";
        } else if ("bP".equals(piece) && toR == 7) {
            piece = "bQ";
        }
        // The piece is placed last, so any piece already on the target square is overwritten,
        // which is how captures happen.
        nb[toR][toC] = piece;
        return nb;
    }

    public static List<int[]> getLegalMovesFrom(String[][] board, int r, int c, char myColor,
                                                boolean canCastleKingside, boolean canCastleQueenside) {
        List<int[]> legal = new ArrayList<>();
        String piece = board[r][c];
        // The piece must belong to myColor; otherwise the result is an empty list.
        if (piece == null || piece.charAt(0) != myColor) return legal;
        List<int[]> pseudo = getPseudoLegalMoves(board, r, c, canCastleKingside, canCastleQueenside);
        for (int i = 0; i < pseudo.size(); i++) {
            int[] m = pseudo.get(i);
            // Each candidate is played out and dropped if it leaves the mover's king attacked.
            // This removes moves by pinned pieces, king steps onto attacked squares and castling
            // onto an attacked square.
            String[][] nb = simulateMove(board, r, c, m[0], m[1]);
            if (!isKingInCheck(nb, myColor)) legal.add(m);
        }
        return legal;
    }

    public static List<int[][]> getAllLegalMoves(String[][] board, char myColor,
                                                 boolean canCastleKingside, boolean canCastleQueenside) {
        List<int[][]> all = new ArrayList<>();
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (board[r][c] != null && board[r][c].charAt(0) == myColor) {
                    List<int[]> froms = getLegalMovesFrom(board, r, c, myColor, canCastleKingside, canCastleQueenside);
                    for (int i = 0; i < froms.size(); i++) {
                        // Each entry is a pair {{fromR, fromC}, {toR, toC}}, listed in row-major
                        // order of the source square.
                        all.add(new int[][]{{r, c}, froms.get(i)});
                    }
                }
            }
        }
        return all;
    }

    public static boolean isCheckmate(String[][] board, char myColor,
                                      boolean canCastleKingside, boolean canCastleQueenside) {
        // No legal moves while in check means checkmate; the same list without check means
        // stalemate. A board missing this color's king counts as in check.
        return isKingInCheck(board, myColor)
                && getAllLegalMoves(board, myColor, canCastleKingside, canCastleQueenside).isEmpty();
    }

    public static boolean isStalemate(String[][] board, char myColor,
                                      boolean canCastleKingside, boolean canCastleQueenside) {
        return !isKingInCheck(board, myColor)
                && getAllLegalMoves(board, myColor, canCastleKingside, canCastleQueenside).isEmpty();
    }

    public static String squareToCoord(int r, int c) {
        // Column 0 maps to file 'a' and row 0 to rank 8, so (7, 4) becomes "e1". The leading empty
        // String makes the char join as text rather than be added as a number.
        return "" + (char)('a' + c) + (8 - r);
    }
}
