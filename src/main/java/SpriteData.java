/*
 * Loads and plays packed sprite animation data. load reads one binary stream into image part
 * parameters, per-frame part lists, vector shapes, hit boxes and per-action keyframe lists.
 * advance steps a caller-owned int[4] animation state through an action's keyframes. draw renders
 * one frame's parts at a screen point with optional mirroring. The offset getters return a frame's
 * attack, defence and body box edges, mirrored on request. Field widths in the stream come from
 * size codes in its header, which readValue turns into byte, short or int reads.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteData {

    public int typeFlags;

    public int[] indexTable;

    private short[] partParams;

    private short[][] frameParts;

    private short[][] keyframes;

    private short[][] attackBoxes;

    private short[][] defenseBoxes;

    private short[][] rectShapes;

    private short[][] roundRectShapes;

    private short[][] lineShapes;

    private short[][] arcShapes;

    private short[][] bodyBoxes;

    public byte[] frameCounts;

    public byte[] frameIndices;

    public final void load(DataInputStream stream) throws Exception {
        int partParamType;
        int partParamCount;
        int offsetType;
        int frameCount;
        int partType;
        int keyType;
        int frameTotal;
        int indexType;
        int indexCount;
        int rectCount;
        int roundRectCount;
        int lineCount;
        int arcCount;
        int rectIndex = 0;
        int roundRectIndex = 0;
        int lineIndex = 0;
        int arcIndex = 0;
        short[] shape;
        // Header order matters: the flags int comes first, then thirteen counts and size codes. A
        // size code later picks the width of readValue for a field.
        typeFlags = stream.readInt();
        partParamType = readValue(stream, 0, true);
        partParamCount = readValue(stream, 1, true);
        offsetType = readValue(stream, 0, true);
        frameCount = readValue(stream, 1, true);
        partType = readValue(stream, 0, true);
        keyType = readValue(stream, 0, true);
        frameTotal = readValue(stream, 1, true);
        indexType = readValue(stream, 0, true);
        // indexCount is one unsigned byte, so the table holds at most 255 entries.
        indexCount = readValue(stream, 0, true);
        rectCount = readValue(stream, 1, true);
        roundRectCount = readValue(stream, 1, true);
        lineCount = readValue(stream, 1, true);
        arcCount = readValue(stream, 1, true);
        // Shape arrays are sized from the header counts. Each vector part met while reading frames
        // fills the next slot of its kind in the order the parts are read.
        rectShapes = new short[rectCount][];
        roundRectShapes = new short[roundRectCount][];
        lineShapes = new short[lineCount][];
        arcShapes = new short[arcCount][];
        // Index table entries are always unsigned 16-bit, whatever the size codes say.
        indexTable = new int[indexCount];
        int idx = 0;
        while (idx < indexCount) {
            indexTable[idx] = stream.readUnsignedShort();
            ++idx;
        }
        // Five values per image part, in the order draw reads them: image slot, source x, source
        // y, width and height.
        partParams = new short[partParamCount * 5];
        idx = 0;
        while (idx < partParamCount * 5) {
            partParams[idx] = (short) readValue(stream, partParamType, true);
            ++idx;
        }
        // All four per-frame arrays share the frame number that draw and the offset getters take.
        frameParts = new short[frameCount][];
        attackBoxes = new short[frameCount][];
        bodyBoxes = new short[frameCount][];
        defenseBoxes = new short[frameCount][];
        idx = 0;
        while (idx < frameCount) {
            int flags;
            flags = readValue(stream, 0, false);
            attackBoxes[idx] = new short[4];
            defenseBoxes[idx] = new short[4];
            bodyBoxes[idx] = new short[4];
            // Flag bits 4, 3 and 2 say whether the attack, defence and body boxes follow; an
            // absent box stays all zeros.
            if ((flags >> 4 & 1) > 0) {
                int sub = 0;
                while (sub < 4) {
                    attackBoxes[idx][sub] = (short) readValue(stream, offsetType, false);
                    ++sub;
                }
            }
            if ((flags >> 3 & 1) > 0) {
                int sub = 0;
                while (sub < 4) {
                    defenseBoxes[idx][sub] = (short) readValue(stream, offsetType, false);
                    ++sub;
                }
            }
            if ((flags >> 2 & 1) > 0) {
                int sub = 0;
                while (sub < 4) {
                    bodyBoxes[idx][sub] = (short) readValue(stream, offsetType, false);
                    ++sub;
                }
            }
            int partCount;
            // Each part takes four shorts: flags, part type, x offset and y offset. A negative
            // type marks a vector shape and pulls five extra values from the stream.
            partCount = readValue(stream, 1, true);
            frameParts[idx] = new short[partCount * 4];
            int sub = 0;
            while (sub < partCount) {
                frameParts[idx][sub * 4] = (short) readValue(stream, 0, true);
                frameParts[idx][sub * 4 + 1] = (short) readValue(stream, 1, false);
                frameParts[idx][sub * 4 + 2] = (short) readValue(stream, partType, false);
                frameParts[idx][sub * 4 + 3] = (short) readValue(stream, partType, false);
                shape = new short[5];
                // The five shape values are y offset, width, height and two shorts forming a
                // colour-and-fill word. Types below -4 read these values but store them nowhere.
                if (frameParts[idx][sub * 4 + 1] < 0) {
                    shape[0] = (short) readValue(stream, partType, false);
                    shape[1] = (short) readValue(stream, partType, false);
                    shape[2] = (short) readValue(stream, partType, false);
                    shape[3] = (short) readValue(stream, 1, false);
                    shape[4] = (short) readValue(stream, 1, false);
                }
                if (frameParts[idx][sub * 4 + 1] == -1) {
                    rectShapes[rectIndex] = shape;
                    ++rectIndex;
                } else if (frameParts[idx][sub * 4 + 1] == -2) {
                    roundRectShapes[roundRectIndex] = shape;
                    ++roundRectIndex;
                } else if (frameParts[idx][sub * 4 + 1] == -3) {
                    lineShapes[lineIndex] = shape;
                    ++lineIndex;
                } else if (frameParts[idx][sub * 4 + 1] == -4) {
                    arcShapes[arcIndex] = shape;
                    ++arcIndex;
                }
                ++sub;
            }
            ++idx;
        }
        // Here frameTotal counts actions, each with its own keyframe list. frameCounts keeps each
        // list's length truncated to a byte.
        keyframes = new short[frameTotal][];
        frameCounts = new byte[frameTotal];
        // Five bytes per action. Entry 0 comes from the high nibble of a packed byte; entries 1 to
        // 4 are read only when the low nibble is non-zero and otherwise stay 0. Dialog reads
        // entries 1 and 2 as width and height.
        frameIndices = new byte[frameTotal * 5];
        idx = 0;
        while (idx < frameTotal) {
            int keyCount;
            int packed;
            // Each keyframe is a pair: a value read at keyType width, then its duration as a
            // signed byte.
            keyCount = readValue(stream, 1, false);
            frameCounts[idx] = (byte) keyCount;
            keyframes[idx] = new short[keyCount * 2];
            int sub = 0;
            while (sub < keyCount) {
                keyframes[idx][sub * 2] = (short) readValue(stream, keyType, false);
                keyframes[idx][sub * 2 + 1] = (short) readValue(stream, 0, false);
                ++sub;
            }
            packed = readValue(stream, 0, false);
            // For example, packed 53 has high nibble 3, which is stored, and low nibble 5, which
            // is non-zero, so four more values are read.
            frameIndices[idx * 5 + 0] = (byte) ((packed & 0xf0) >> 4);
            if ((packed & 0xF) != 0) {
                sub = 1;
                while (sub < 5) {
                    frameIndices[idx * 5 + sub] = (byte) readValue(stream, indexType, false);
                    ++sub;
                }
            }
            ++idx;
        }
    }

    // type 0 reads a byte, type 1 a short, anything else an int
    private static int readValue(DataInputStream stream, int type, boolean unsigned) throws IOException {
        if (type == 0) {
            if (unsigned) {
                return stream.readUnsignedByte();
            }
            return stream.readByte();
        }
        if (type == 1) {
            if (unsigned) {
                return stream.readUnsignedShort();
            }
            return stream.readShort();
        }
        return stream.readInt();
    }

    public final int getKeyframeValue(int frame, int keyIndex) {
        // Keyframe values sit at even positions and are masked to 0-255, so a negative short from
        // the stream comes back unsigned.
        return keyframes[frame][keyIndex << 1] & 0xff;
    }

    /**
     * The caller owns state: [0] is the current keyframe value, [1] the action, [2] the keyframe
     * position and [3] the ticks spent at it. The method returns true when the action has finished
     * or is about to.
     */
    public final boolean advance(int[] state, boolean loop) {
        boolean finished;
        byte frameCount;
        short duration;
        finished = false;
        frameCount = frameCounts[state[1]];
        ++state[3];
        // The current keyframe's duration is the odd slot of its pair.
        duration = keyframes[state[1]][(state[2] << 1) + 1];
        // When the last keyframe's duration is 1, finished is reported from the second-to-last
        // keyframe. Otherwise the method returns true one tick before the last keyframe's duration
        // runs out, without moving on.
        if (state[2] == frameCount - 2 && keyframes[state[1]][(state[2] + 1 << 1) + 1] == 1) {
            finished = true;
        } else if (state[2] == frameCount - 1 && state[3] == duration - 1) {
            return true;
        }
        // Nothing changes until the tick count reaches this keyframe's duration. For example, with
        // duration 3 the third call moves on and resets the count to 0.
        if (state[3] < duration) {
            return false;
        }
        ++state[2];
        // Past the end, looping wraps to keyframe 0; otherwise the position stays on the last
        // keyframe. Either way the call reports finished.
        if (state[2] > frameCount - 1) {
            if (loop) {
                state[2] = 0;
            } else {
                --state[2];
            }
            finished = true;
        }
        // state[0] is refreshed only when the position changes.
        state[0] = getKeyframeValue(state[1], state[2]);
        state[3] = 0;
        return finished;
    }

    /**
     * Draws the frame's parts in stored order, so later parts paint over earlier ones. (x, y) is
     * the anchor, and flipX and flipY mirror part offsets about it.
     */
    public final void draw(Graphics graphics, Unit unit, int x, int y, int frame, boolean flipX, boolean flipY) {
        short[] parts;
        parts = frameParts[frame];
        short[] imageIds;
        int typeId;
        imageIds = unit.imageIds;
        // Sets the canvas's current type to the unit's type; image parts look up the unit's
        // imageIds to pick an entry in GameCanvas.images.
        GameCanvas.setCurrentType(typeId = unit.typeId);
        int p = 0;
        while (p < parts.length) {
            short type;
            int paramBase;
            // negative part types are vector shapes, others are image regions
            if ((paramBase = ((type = parts[p + 1])) * 5) < 0) {
                short index;
                short offsetX;
                index = parts[p + 2];
                offsetX = parts[p + 3];
                if (type == -1) {
                    short offsetY;
                    short width;
                    short height;
                    offsetY = rectShapes[index][0];
                    width = rectShapes[index][1];
                    height = rectShapes[index][2];
                    int screenX;
                    int screenY;
                    // Flipping mirrors the shape about the anchor. With x 100, offset 10 and width
                    // 20 the shape spans 70 to 90 instead of 110 to 130.
                    screenX = flipX ? x - offsetX - width : x + offsetX;
                    screenY = flipY ? y - offsetY - height : y + offsetY;
                    int style;
                    // The two shorts combine into a 32-bit word. Its low bit picks fill over
                    // outline, and the remaining bits, shifted down by one, are the colour.
                    style = rectShapes[index][3] << 16 | rectShapes[index][4] & 0xFFFF;
                    graphics.setColor(style >> 1);
                    // Shapes wholly outside the 320x240 screen are skipped.
                    if (screenX + width > 0 && screenX < 320 && screenY + height > 0 && screenY < 240) {
                        if ((style & 1) != 0) {
                            graphics.fillRect(screenX, screenY, width, height);
                        } else {
                            graphics.drawRect(screenX, screenY, width, height);
                        }
                    }
                } else if (type == -2) {
                    short offsetY;
                    short width;
                    short height;
                    offsetY = roundRectShapes[index][0];
                    width = roundRectShapes[index][1];
                    height = roundRectShapes[index][2];
                    int screenX;
                    int screenY;
                    screenX = flipX ? x - offsetX - width : x + offsetX;
                    screenY = flipY ? y - offsetY - height : y + offsetY;
                    if (screenX + width > 0 && screenX < 320 && screenY + height > 0 && screenY < 240) {
                        int style;
                        style = roundRectShapes[index][3] << 16 | roundRectShapes[index][4] & 0xFFFF;
                        graphics.setColor(style >> 1);
                        if ((style & 1) != 0) {
                            graphics.fillRoundRect(screenX, screenY, width, height, 10, 10);
                        } else {
                            graphics.drawRoundRect(screenX, screenY, width, height, 10, 10);
                        }
                    }
                } else if (type == -3) {
                    short offsetY;
                    short width;
                    short height;
                    offsetY = lineShapes[index][0];
                    width = lineShapes[index][1];
                    height = lineShapes[index][2];
                    int screenX;
                    int screenY;
                    screenX = flipX ? x - offsetX - width : x + offsetX;
                    screenY = flipY ? y - offsetY - height : y + offsetY;
                    if (screenX + width > 0 && screenX < 320 && screenY + height > 0 && screenY < 240) {
                        int style;
                        style = lineShapes[index][3] << 16 | lineShapes[index][4] & 0xFFFF;
                        graphics.setColor(style >> 1);
                        if ((style & 1) != 0) {
                            // Width and height serve as the line's end-point deltas.
                            graphics.drawLine(screenX, screenY, screenX + width, screenY + height);
                        } else {
                            graphics.drawLine(screenX, screenY, screenX + width, screenY + height);
                        }
                    }
                } else if (type == -4) {
                    short offsetY;
                    short width;
                    short height;
                    offsetY = arcShapes[index][0];
                    width = arcShapes[index][1];
                    height = arcShapes[index][2];
                    int screenX;
                    int screenY;
                    screenX = flipX ? x - offsetX - width : x + offsetX;
                    screenY = flipY ? y - offsetY - height : y + offsetY;
                    if (screenX + width > 0 && screenX < 320 && screenY + height > 0 && screenY < 240) {
                        int style;
                        style = arcShapes[index][3] << 16 | arcShapes[index][4] & 0xFFFF;
                        graphics.setColor(style >> 1);
                        if ((style & 1) != 0) {
                            // Width and height bound a full 360-degree ellipse.
                            graphics.fillArc(screenX, screenY, width, height, 0, 360);
                        } else {
                            graphics.drawArc(screenX, screenY, width, height, 0, 360);
                        }
                    }
                }
            } else {
                int flags;
                // Part flags: bit 0 mirrors horizontally, bit 1 vertically and bit 2 rotates. The
                // first two are XORed with the frame flips, so a flipped frame with a mirrored
                // part draws it unmirrored.
                flags = parts[p] & 0xFF;
                short imageIndex;
                short srcX;
                short srcY;
                short srcW;
                short srcH;
                imageIndex = partParams[paramBase];
                srcX = partParams[paramBase + 1];
                srcY = partParams[paramBase + 2];
                srcW = partParams[paramBase + 3];
                srcH = partParams[paramBase + 4];
                boolean mirrorX;
                boolean mirrorY;
                boolean rotated;
                mirrorX = flipX ^ (flags & 1) != 0;
                mirrorY = flipY ^ (flags & 2) != 0;
                rotated = (flags & 4) != 0;
                int baseX;
                int baseY;
                baseX = flipX ? x - parts[p + 2] : x + parts[p + 2];
                baseY = flipY ? y - parts[p + 3] : y + parts[p + 3];
                short w;
                short hgt;
                // Rotation swaps the on-screen width and height used for placement and culling;
                // the source region given to drawRegion stays srcW by srcH.
                w = rotated ? srcH : srcW;
                hgt = rotated ? srcW : srcH;
                int drawX;
                int drawY;
                // Moves the top-left back by the drawn width when exactly one of horizontal mirror
                // and rotation is set, and by the drawn height on vertical mirror.
                drawX = baseX - (mirrorX ^ rotated ? w : 0);
                drawY = baseY - (mirrorY ? hgt : 0);
                if (drawX + w > 0 && drawX < 320 && drawY + hgt > 0 && drawY < 240) {
                    short imageId;
                    imageId = imageIds[imageIndex];
                    // builds the drawRegion transform from the mirror and rotation flags
                    int transformA;
                    int transformB;
                    // The sums are MIDP Sprite transform values. Unrotated parts give 0 for none,
                    // 1 for a vertical flip, 2 for a horizontal flip and 3 for both. Rotated parts
                    // give 4 to 7; for example, mirrorX alone gives 0 + 4.
                    if (rotated) {
                        transformA = (mirrorX ? 0 : 1) + (mirrorY ? 2 : 0);
                        transformB = 4;
                    } else {
                        transformA = mirrorX ? 2 : 0;
                        transformB = mirrorY ? 1 : 0;
                    }
                    // Anchor 0 means drawX, drawY is the top-left of the transformed region.
                    graphics.drawRegion(GameCanvas.images[imageId], srcX, srcY, srcW, srcH, transformA + transformB, drawX, drawY, 0);
                }
            }
            // Every part takes four slots, whether it is a vector shape or an image.
            p += 4;
        }
    }

    /**
     * Mirroring about x = 0 negates and swaps entries 0 and 2, so a box spanning 5 to 20 becomes
     * -20 to -5. Entries 1 and 3 pass through unchanged.
     */
    public final short getAttackOffset(int frame, int axis, boolean mirror) {
        if (mirror) {
            if (axis == 0) {
                return (short) -attackBoxes[frame][2];
            } else if (axis == 2) {
                return (short) -attackBoxes[frame][0];
            } else {
                return attackBoxes[frame][axis];
            }
        } else {
            return attackBoxes[frame][axis];
        }
    }

    /**
     * Same mirroring rule as getAttackOffset, applied to the defence boxes.
     */
    public final short getDefenseOffset(int frame, int axis, boolean mirror) {
        if (mirror) {
            if (axis == 0) {
                return (short) -defenseBoxes[frame][2];
            } else if (axis == 2) {
                return (short) -defenseBoxes[frame][0];
            } else {
                return defenseBoxes[frame][axis];
            }
        } else {
            return defenseBoxes[frame][axis];
        }
    }

    /**
     * Same mirroring rule again, applied to the body boxes.
     */
    public final short getBodyOffset(int frame, int axis, boolean mirror) {
        if (mirror) {
            if (axis == 0) {
                return (short) -bodyBoxes[frame][2];
            } else if (axis == 2) {
                return (short) -bodyBoxes[frame][0];
            } else {
                return bodyBoxes[frame][axis];
            }
        } else {
            return bodyBoxes[frame][axis];
        }
    }

}
