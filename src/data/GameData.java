/*
 * Builds every data file in memory and writes each in one go. These are the labels file l as
 * length-prefixed UTF strings, the index i with sound kinds and short and int tables, blank sounds
 * s, a one-entry palette p, the sprite files g0..g7 and the chunk b0. Order matters twice: the
 * label loop must run before i is written, since i carries the group offsets it records. The
 * glyphs must also be rasterised before the sprites and b0, which need their widths and the strip
 * width. The tables in i and the sizes in s and the sprite files come from the same constants, so
 * changing one count means checking the matching FIRST table.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data files (i, l, p, g0..g7, s, b0) into the folder given as the only
 * argument, in the loaders' own format. Sprites and sounds are blank placeholders; sprite 41 is
 * a bitmap font rasterised from a system font; the texts are plain.
 */
public class GameData {
    /**
     * Label index at which each group starts. The last entry, 74, equals the label count, so only
     * the first six yield an offset; the whole table is still written into i as it stands.
     */
    static final short[] LABEL_GROUPS = {0, 21, 56, 60, 71, 73, 74};
    static final short[] SPRITE_COUNTS = {19, 22, 6, 14, 1, 6, 19, 12};
    /**
     * Each entry is the sum of the counts before it (0, 19, 19+22=41, 47, 61, 62, 68, 87). The
     * groups therefore cover sprites 0..98 without gaps, and FONT_SPRITE 41 is the first sprite of
     * g2.
     */
    static final short[] SPRITE_FIRST = {0, 19, 41, 47, 61, 62, 68, 87};
    static final short[] SOUND_COUNTS = {3, 2, 5, 2, 8, 2, 1};
    /**
     * Running sums of SOUND_COUNTS, as for the sprites. The last group starts at 22 and holds one
     * sound, which gives the 23 of SOUNDS.
     */
    static final short[] SOUND_FIRST = {0, 3, 5, 10, 12, 20, 22};
    static final int SOUNDS = 23;
    /**
     * Every sound gets this many bytes, which fixes both its offset in i and the size of s.
     */
    static final int SOUND_SIZE = 4;
    static final int FONT_SPRITE = 41;
    static final int GLYPH_HEIGHT = 9;
    // Glyphs 0-25 are letters, 26-35 digits, then the specials; 0x84 and 0x94 are the name
    // entry's a and o with diaeresis.
    static final String SPECIALS = ".,?!'-/:_+&*<>()\u0084\u0094";

    /**
     * Exactly 74 strings, checked at the start of main. Empty strings still take a slot and two
     * bytes in l, so removing one shifts every later label index and group offset.
     */
    static final String[] LABELS = {
        "A sports game for 1 to 10 players: four events, high scores and a championship.",
        "Championship: every player plays the four events in order. Each result earns bonus"
            + " points, and the most points overall wins.\n\nTurn race: press left and right in"
            + " turn while the needle is in the window.\n\nLong jump: run up, lock the angle and"
            + " jump. Three attempts.\n\nBalance: keep the marker inside the band. Two attempts."
            + "\n\nDescent: steer through the 48 points.",
        "Version 1.0",
        "Play", "", "About", "", "Main menu", "Exit", "New game", "High scores", "Championship",
        "Single event", "Training", "Player setup", "Start", "Players", "Done", "Delete", "Help",
        "Rules",
        "", "", "", "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Resume", "On", "Off",
        "Options", "Reset scores", "", "Resume game", "Quit game", "Paused", "Continue", "Sound",
        "Vibration", "Lights", "Menu", "",
        "Press left and right in turn while the needle of the dial is in the window. Good presses"
            + " speed you up and earn boosts, bad ones slow you down. Fast times earn bonus points.",
        "Press left when the needle of the dial is in the window to run up, then press right to"
            + " jump at the locked angle. The distance counts. Three attempts.",
        "Press a key to start, then keep the marker inside the shrinking band with left and"
            + " right. The longer you hold, the better. Two attempts.",
        "Steer left and right through the 48 points down the slope. Each point hit speeds you"
            + " up. Fast times earn bonus points.",
        "Select event", "Overall", "Turn race", "Long jump", "Balance", "Descent",
        "Race the turns against the clock.", "Jump as far as you can.",
        "Hold the balance as long as you can.", "Steer down through the points.",
        "Your turn", "Attempt 1", "Attempt 2", "Attempt 3", "Ready", "Set", "Go!", "Standings",
        "Try again?", "Continue", "Final results",
        "Sound on", "Skip",
        "Time out!",
    };

    public static void main(String[] args) throws IOException {
        // The output folder is the one required argument; without it this line throws before
        // anything is written.
        String dir = args[0] + "/";
        new File(dir).mkdirs();
        if (LABELS.length != 74) {
            throw new IllegalStateException("74 labels expected, not " + LABELS.length);
        }

        // l: the labels in index order; the offset of each group's first label goes into i.
        ByteArrayOutputStream labelBytes = new ByteArrayOutputStream();
        DataOutputStream labelOut = new DataOutputStream(labelBytes);
        int[] groupOffsets = new int[LABEL_GROUPS.length - 1];
        // writeUTF prefixes each string with its byte length as a short, so an offset is the
        // running size of the stream. For example, the group starting at label 21 gets the number
        // of bytes written for labels 0 to 20. The bound check on group keeps it inside
        // groupOffsets, whose six slots stop short of the final entry 74.
        for (int label = 0, group = 0; label < LABELS.length; label++) {
            if (group < groupOffsets.length && label == LABEL_GROUPS[group]) {
                groupOffsets[group++] = labelBytes.size();
            }
            labelOut.writeUTF(LABELS[label]);
        }
        write(dir + "l", labelBytes.toByteArray());

        // i: sound kinds, the seven short tables, the three int tables.
        byte[] kinds = new byte[SOUNDS];
        short[] slots = new short[SOUNDS];
        int[] soundOffsets = new int[SOUNDS];
        int[] soundSizes = new int[SOUNDS];
        int slot = 0;
        for (int sound = 0; sound < SOUNDS; sound++) {
            // Sounds 6 to 9 and 18 get kind 0 and slot 18. The other eighteen get kind 2 and
            // consecutive slots 0..17, so sound 5 takes slot 5 and sound 10 slot 6. Every sound
            // still has its own offset, index times four: sound 22 is at 88.
            boolean unused = sound >= 6 && sound <= 9 || sound == 18;
            kinds[sound] = (byte) (unused ? 0 : 2);
            slots[sound] = (short) (unused ? 18 : slot++);
            soundOffsets[sound] = sound * SOUND_SIZE;
            soundSizes[sound] = SOUND_SIZE;
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        // i begins with the kind count as a short, then one byte per sound.
        out.writeShort(kinds.length);
        out.write(kinds);
        // This array fixes the order of the seven short tables; {0} is a one-entry table holding
        // zero.
        short[][] shortTables = {LABEL_GROUPS, SPRITE_COUNTS, SPRITE_FIRST, {0}, SOUND_COUNTS, SOUND_FIRST, slots};
        for (short[] table : shortTables) {
            // Each table is a short length followed by its values, shorts here and ints in the
            // loop below.
            out.writeShort(table.length);
            for (short value : table) {
                out.writeShort(value);
            }
        }
        int[][] intTables = {groupOffsets, soundOffsets, soundSizes};
        for (int[] table : intTables) {
            out.writeShort(table.length);
            for (int value : table) {
                out.writeInt(value);
            }
        }
        write(dir + "i", index.toByteArray());

        // s: blank sounds back to back.
        write(dir + "s", new byte[SOUNDS * SOUND_SIZE]);

        // p: one palette, index 0 transparent and index 1 opaque white (4444 ARGB).
        write(dir + "p", new byte[] {1, 2, (byte) 0xFF, (byte) 0xFF});

        // The font: one strip of glyphs, and their widths for the header in b0.
        int glyphs = 36 + SPECIALS.length();
        BufferedImage[] glyphImages = new BufferedImage[glyphs];
        byte[] widths = new byte[glyphs];
        int stripWidth = 0;
        for (int glyph = 0; glyph < glyphs; glyph++) {
            glyphImages[glyph] = rasterise(glyphChar(glyph));
            widths[glyph] = (byte) glyphImages[glyph].getWidth();
            stripWidth += widths[glyph];
        }

        // g0..g7: blank 8x8 sprites, except the font strip.
        for (int group = 0; group < SPRITE_COUNTS.length; group++) {
            ByteArrayOutputStream sprites = new ByteArrayOutputStream();
            DataOutputStream spriteOut = new DataOutputStream(sprites);
            // Sprites are written in index order from the group's FIRST entry, so g2 begins with
            // the font sprite 41.
            for (int sprite = SPRITE_FIRST[group]; sprite < SPRITE_FIRST[group] + SPRITE_COUNTS[group]; sprite++) {
                if (sprite == FONT_SPRITE) {
                    // A sprite is a short width, a short height, a zero byte and then one byte per
                    // pixel; the zero byte after the branch ends every sprite.
                    spriteOut.writeShort(stripWidth);
                    spriteOut.writeShort(GLYPH_HEIGHT);
                    spriteOut.writeByte(0);
                    // The strip is row-major across all glyphs: row y of glyph 0, then row y of
                    // glyph 1, and so on. Glyph n therefore starts at the column given by the sum
                    // of the widths before it. A pixel with any nonzero RGB channel becomes 1, the
                    // palette's white, and every other pixel becomes 0.
                    for (int y = 0; y < GLYPH_HEIGHT; y++) {
                        for (int glyph = 0; glyph < glyphs; glyph++) {
                            for (int x = 0; x < widths[glyph]; x++) {
                                spriteOut.writeByte((glyphImages[glyph].getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0);
                            }
                        }
                    }
                } else {
                    // Placeholder 8 by 8 sprite with 64 zero pixels.
                    spriteOut.writeShort(8);
                    spriteOut.writeShort(8);
                    spriteOut.writeByte(0);
                    spriteOut.write(new byte[64]);
                }
                spriteOut.writeByte(0);
            }
            write(dir + "g" + group, sprites.toByteArray());
        }

        // b0: event 3's frames (all 0), its frame durations, then the font header at 887.
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream chunkOut = new DataOutputStream(chunk);
        // 59 * 13 = 767 zero bytes plus 60 shorts (120 bytes) put the font header at offset 887.
        // Frame 3 alone gets 32767, the largest short value; every other frame gets 120.
        chunkOut.write(new byte[59 * 13]);
        for (int frame = 0; frame < 60; frame++) {
            chunkOut.writeShort(frame == 3 ? 32767 : 120);
        }
        // 110 = 2 + 54 + 54 bytes: the glyph count and height, a code at 2 + glyph index, then the
        // widths from byte 56. Only the specials get codes, so bytes 2 to 37 for letters and
        // digits stay zero.
        byte[] header = new byte[110];
        header[0] = (byte) glyphs;
        header[1] = GLYPH_HEIGHT;
        for (int glyph = 36; glyph < glyphs; glyph++) {
            header[2 + glyph] = (byte) SPECIALS.charAt(glyph - 36);
        }
        System.arraycopy(widths, 0, header, 2 + glyphs, glyphs);
        chunkOut.write(header);
        write(dir + "b0", chunk.toByteArray());
    }

    static char glyphChar(int glyph) {
        if (glyph < 26) {
            return (char) ('A' + glyph);
        }
        if (glyph < 36) {
            return (char) ('0' + glyph - 26);
        }
        char c = SPECIALS.charAt(glyph - 36);
        return c == '\u0084' ? '\u00c4' : c == '\u0094' ? '\u00d6' : c;
    }

    /** Draws one character in white on black, cut to its lit columns, GLYPH_HEIGHT rows high. */
    static BufferedImage rasterise(char c) {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        BufferedImage image = new BufferedImage(16, GLYPH_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        // The text is drawn from x 1 on baseline row 7 of a 16 by 9 image. Anything that falls
        // outside the image is lost.
        g.drawString(String.valueOf(c), 1, GLYPH_HEIGHT - 2);
        g.dispose();
        int left = image.getWidth();
        int right = -1;
        // Every column is scanned for a pixel with any nonzero channel to find the leftmost and
        // rightmost lit columns. For example, lit columns 2 to 5 give a glyph four pixels wide.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < GLYPH_HEIGHT; y++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // When nothing is lit, the glyph spans from column 0 for the font's advance width, but
        // always at least one column.
        if (right < 0) {
            left = 0;
            right = Math.max(0, metrics.charWidth(c) - 1);
        }
        return image.getSubimage(left, 0, right - left + 1, GLYPH_HEIGHT);
    }

    static void write(String path, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws; an existing file is
        // overwritten.
        try (FileOutputStream file = new FileOutputStream(path)) {
            file.write(data);
        }
    }
}
