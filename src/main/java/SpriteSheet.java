/*
 * Keeps a static table of animation sheets described in the resource /sd, with their images in
 * /si, loaded lazily by reference counts. load reads the index once: the variant count of each
 * set, the image groups, each frame part's packed source rectangle and first image, and each set's
 * mask header. acquire and release adjust a set's use count and the per-image counts and mark the
 * table dirty. refresh then frees unused sequence data and images and reads what is newly needed,
 * so an acquired sheet has no sequence data until refresh runs. advance, nextFrame and draw step a
 * sprite through the loaded sequences.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public static int count;
	private static SpriteSheet[] sets;
	/**
	 * Byte length of this set's header after its length field, computed by readHeader so
	 * readSequences can skip it; -1 before then.
	 */
	private byte headerSkip = -1;
	private boolean loaded = false;
	private short id;
	/**
	 * Count of outstanding acquire calls; refresh frees the sequence data when it is 0.
	 */
	private byte useCount;
	/**
	 * Acquire count for each variant; its length is the variant count read by load.
	 */
	private byte[] frameUse;
	private static Image[] images;
	private static byte[] groupSizes;
	/**
	 * Reference count for each image; refresh loads images with a positive count and drops those
	 * at 0.
	 */
	public static byte[] imageRefs;
	private static int[] imageCoords;
	/**
	 * Index of the first image in each frame part's group.
	 */
	private static byte[] frameGroup;
	private static byte[] imageGroup;
	private short[][] frameIds;
	private byte[][] offsetX;
	private byte[][] offsetY;
	/**
	 * Per-frame mirroring mode, which decides which mirror value draw honours.
	 */
	public byte[] flags;
	private byte[][] frameSeq;
	private byte[][] frameDelay;
	/**
	 * Per animation: 0 loops back to frame 0, and any other value holds the last frame.
	 */
	private byte[] loopTo;
	private byte[] onEnd;
	private boolean hasExtra = false;
	private byte[][][] extraSeq;
	/**
	 * Per-frame bitset of the parts that appear in any extra list.
	 */
	private byte[][] extraMask;
	private int[] values;
	private byte[] maskIndex;
	private byte[] maskOffset;
	private boolean[] maskUsed;
	private boolean hasMask;
	/**
	 * Set by acquire and release, so refresh only does work after counts change.
	 */
	private static boolean dirty = false;

	/**
	 * The first two bytes of /sd give the index length; the first pass skips them, and later
	 * readers use them to jump straight to the per-set blocks.
	 */
	public static void load() {
		try {
			DataInputStream input = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/sd"));
			input.skipBytes(2);
			count = input.readUnsignedByte();
			sets = new SpriteSheet[count];

			for(int set = 0; set < count; ++set) {
				// Each set's byte is its variant count.
				sets[set] = new SpriteSheet(set, input.readByte());
			}

			int groupCount = input.readUnsignedByte();
			groupSizes = new byte[groupCount];
			int imageCount = 0;

			for(int group = 0; group < groupCount; ++group) {
				groupSizes[group] = input.readByte();
				imageCount += groupSizes[group];
			}

			images = new Image[imageCount];
			imageRefs = new byte[imageCount];
			imageGroup = new byte[imageCount];
			int image = 0;

			for(int group = 0; group < groupCount; ++group) {
				for(int k = 0; k < groupSizes[group]; ++k) {
					imageGroup[image++] = (byte)group;
				}
			}

			int frameCount = input.readUnsignedShort();
			imageCoords = new int[frameCount];
			frameGroup = new byte[frameCount];
			int group = 0;
			byte firstImage = 0;
			int frame = 0;

			// frames are stored group by group; each frame remembers the first image of its group
			while(frame < frameCount) {
				int groupFrames = input.readUnsignedByte();
				for(int k = 0; k < groupFrames; ++k) {
					frameGroup[frame] = firstImage;
					imageCoords[frame++] = input.readInt();
				}

				// With group sizes 1 and 3, for example, frames in the second block get first
				// image 1 and those in the third block get 4.
				firstImage += groupSizes[group];
				++group;
			}

			input.close();
			// Reopened to read the per-set blocks; each block starts with its length, readHeader
			// consumes only the header, and the rest is skipped.
			input = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/sd"));
			input.skipBytes(input.readUnsignedShort());

			for(int set = 0; set < count; ++set) {
				try {
					input.skipBytes(input.readUnsignedShort() - sets[set].readHeader(input));
				} catch (Exception e) {
				}
			}

			input.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Counts one use of the set and one reference to each image its mask entries name, for the
	 * chosen variant or, when variant is -1, for every variant; nothing loads until refresh. An
	 * entry without an explicit offset in a multi-image group adds the variant: entry 7 in a
	 * 3-image group with variant 2 refers to image 9.
	 */
	public static SpriteSheet acquire(int index, int variant) {
		dirty = true;
		sets[index].useCount = (byte)(sets[index].useCount + 1);
		SpriteSheet sheet = sets[index];

		for(int v = 0; v < sheet.frameUse.length; ++v) {
			if (v == variant || variant == -1) {
				for(int m = 0; m < sheet.maskIndex.length; ++m) {
					int image = sheet.maskIndex[m] & 255;
					if (!sheet.maskUsed[m]) {
						if (groupSizes[imageGroup[image] & 255] > 1) {
							image += v;
						}
					} else {
						image += sheet.maskOffset[m];
					}

					++imageRefs[image];
				}

				++sheet.frameUse[v];
			}
		}

		return sets[index];
	}

	private SpriteSheet(int index, int variants) {
		this.id = (short)index;
		this.frameUse = new byte[variants];
	}

	/**
	 * Counts ticks on loopCounter; a delay byte of 0 advances on every call. At the last frame,
	 * tickCounter counts passes. loopTo 0 wraps to frame 0; otherwise the last frame is kept, and
	 * while tickCounter has not passed loopTo, animating is cleared and, when onEnd is 1, the
	 * sheet id is dispatched.
	 */
	public final void advance(Sprite sprite, int anim, int frame) {
		byte[] sequence = this.frameSeq[anim];
		sprite.loopCounter = (byte)(sprite.loopCounter + 1);
		if (sprite.loopCounter >= this.frameDelay[anim][frame]) {
			sprite.loopCounter = (byte)0;
			if (frame < sequence.length - 1) {
				++sprite.frameNo;
			} else {
				sprite.tickCounter = (byte)(sprite.tickCounter + 1);
				byte loop;
				if ((loop = this.loopTo[anim]) == 0) {
					sprite.frameNo = (byte)0;
				} else if (loop >= sprite.tickCounter) {
					sprite.animating = false;
					if (this.onEnd[anim] == 1) {
						sprite.dispatch(this.id);
					}
				}
			}
		}
	}

	/**
	 * Draws each part of the current frame at (x, y) plus the part's offset; extra selects an
	 * optional part list, mirror selects a flip the frame's mode allows, and variant selects among
	 * a group's images.
	 */
	public final void draw(Graphics graphics, int x, int y, int anim, int frame, int mirror, int variant, byte extra) {
		int frameIndex = this.frameSeq[anim][frame] & 255;
		short[] parts = this.frameIds[frameIndex];
		byte[] partX = this.offsetX[frameIndex];
		byte[] partY = this.offsetY[frameIndex];
		int partCount = parts.length;
		byte mode = this.flags[frameIndex];
		int shown = 0;
		byte[] shownParts = null;
		byte[] mask = null;
		int shownCount = 0;
		short nextShown = (short)-1;
		// Without a selected extra list, every part is drawn, masked ones included.
		if (this.hasExtra && extra >= 0 && this.extraSeq[frameIndex] != null) {
			shownParts = this.extraSeq[frameIndex][extra];
			mask = this.extraMask[frameIndex];
			if ((shownCount = shownParts.length) > 0) {
				nextShown = (short)shownParts[0];
			}
		}

		for(int part = 0; part < partCount; ++part) {
			short partId = parts[part];
			if (this.hasExtra && shownCount > 0) {
				// Tests bit part % 8 of byte part / 8, so part 10 tests bit 2 of byte 1; listed
				// parts must be in ascending order because nextShown only moves forward.
				int maskByte = part >> 3;
				// masked parts are drawn only when listed in the selected extra sequence
				if ((mask[maskByte] & 1 << part - (maskByte << 3)) != 0) {
					if (part != nextShown) {
						continue;
					}

					if (++shown < shownCount) {
						nextShown = (short)shownParts[shown];
					}
				}
			}

			int dx = partX[part];
			int dy = partY[part];
			// source rectangle packed as x, y, width, height bytes
			int coords = imageCoords[partId];
			int srcX = coords >>> 24;
			int srcY = coords >> 16 & 255;
			int srcWidth = coords >> 8 & 255;
			int srcHeight = coords & 255;
			// Anchor 20 is TOP|LEFT. Each flip negates the offset, applies the matching Sprite
			// transform and anchors at the opposite corner, so the part lands mirrored about the
			// origin.
			int anchor = 20;
			int transform = 0;
			if (mode == 1) {
				if (mirror == 2) {
					dx = -dx;
					transform = 2;
					anchor = 24;
				}
			} else if (mode == 2) {
				if (mirror == 1) {
					dy = -dy;
					transform = 1;
					anchor = 36;
				}
			} else if (mode == 3 && mirror == 2) {
				dy = -dy;
				dx = -dx;
				transform = 3;
				anchor = 40;
			}

			int image = frameGroup[partId] & 255;
			// A mask entry naming this image sets the shift: its maskOffset if it has one,
			// otherwise the variant; an image that no entry names is drawn from its group's first
			// image.
			lookup: {
				if (this.hasMask) {
					int m = this.maskIndex.length;
					do {
						if (--m < 0) {
							break lookup;
						}
					} while ((this.maskIndex[m] & 255) != image);

					if (this.maskUsed[m]) {
						image += this.maskOffset[m];
					} else {
						image += variant;
					}
				} else {
					image += variant;
				}
			}

			// An image that is not loaded yet is null, which makes drawRegion throw, so that part
			// is skipped.
			try {
				graphics.drawRegion(images[image], srcX, srcY, srcWidth, srcHeight, transform, x + dx, y + dy, anchor);
			} catch (Exception e) {
			}
		}

	}

	public final int getFrameData(int anim, int frame) {
		return this.values[this.frameSeq[anim][frame] & 255];
	}

	/**
	 * Reads one set's block: after skipping the length and header, it reads the frames (parts with
	 * image ids and offsets, a value, a flags byte and optional extra lists) and then the
	 * animations (loopTo, onEnd, then pairs of frame index and delay). loaded is set only after
	 * the whole block is parsed, so a failed read leaves the set unloaded.
	 */
	private void readSequences(DataInputStream input) {
		try {
			input.skipBytes(2);
			if (this.headerSkip > -1) {
				input.skipBytes(this.headerSkip);
			}
			int count = input.readUnsignedByte();
			frameIds = new short[count][];
			offsetX = new byte[count][];
			offsetY = new byte[count][];
			values = new int[count];
			flags = new byte[count];
			if (hasExtra) {
				extraSeq = new byte[count][][];
				extraMask = new byte[count][];
			}
			for (int i = 0; i < count; i++) {
				int len = input.readUnsignedByte();
				frameIds[i] = new short[len];
				offsetX[i] = new byte[len];
				offsetY[i] = new byte[len];
				for (int j = 0; j < len; j++) {
					frameIds[i][j] = input.readShort();
					offsetX[i][j] = input.readByte();
					offsetY[i][j] = input.readByte();
				}
				values[i] = input.readInt();
				flags[i] = input.readByte();
				byte extraCount;
				if (this.hasExtra && (extraCount = input.readByte()) > 0) {
					this.extraSeq[i] = new byte[extraCount][];
					// One mask byte per part, more than needed, so any part index below len fits.
					this.extraMask[i] = new byte[len];

					for(int e = 0; e < extraCount; ++e) {
						int partCount = input.readUnsignedByte();
						this.extraSeq[i][e] = new byte[partCount];

						for(int k = 0; k < partCount; ++k) {
							byte part = input.readByte();
							this.extraSeq[i][e][k] = part;
							int maskByte = part >> 3;
							this.extraMask[i][maskByte] |= 1 << part - (maskByte << 3);
						}
					}
				}
			}
			int animCount = input.readUnsignedByte();
			this.frameSeq = new byte[animCount][];
			this.frameDelay = new byte[animCount][];
			this.loopTo = new byte[animCount];
			this.onEnd = new byte[animCount];

			for(int a = 0; a < animCount; ++a) {
				int len = input.readUnsignedByte();
				this.loopTo[a] = input.readByte();
				this.onEnd[a] = input.readByte();
				this.frameSeq[a] = new byte[len];
				this.frameDelay[a] = new byte[len];

				for(int k = 0; k < len; ++k) {
					this.frameSeq[a][k] = input.readByte();
					// Stored plus one, so advance needs at least one tick per step.
					this.frameDelay[a][k] = (byte)(input.readByte() + 1);
				}
			}

			this.loaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * Runs only after acquire or release. Sets with zero use lose their sequence data, and sets in
	 * use that lack it are read in one pass over /sd in file order, with other blocks skipped by
	 * their length; images follow the same pattern.
	 */
	public static void refresh() {
		if (!dirty) {
			return;
		}
		dirty = false;
		boolean needSequences = false;
		for (int set = 0; set < count; ++set) {
			if (sets[set].useCount == 0 && sets[set].loaded) {
				SpriteSheet sheet = sets[set];
				sheet.loaded = false;
				sheet.frameIds = null;
				sheet.offsetX = null;
				sheet.offsetY = null;
				sheet.flags = null;
				sheet.frameSeq = null;
				sheet.frameDelay = null;
				sheet.loopTo = null;
				sheet.onEnd = null;
				sheet.values = null;
			} else if ((sets[set].useCount & 255) > 0 && !sets[set].loaded) {
				needSequences = true;
			}
		}

		if (needSequences) {
			try {
				DataInputStream input = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/sd"));
				input.skipBytes(input.readUnsignedShort());

				for(int set = 0; set < count; ++set) {
					if ((sets[set].useCount & 255) > 0 && !sets[set].loaded) {
						sets[set].readSequences(input);
					} else {
						input.skipBytes(input.readUnsignedShort());
					}

					// In phase 13, every fifth set, read or skipped, forces a repaint and
					// serviceRepaints so the canvas redraws during the load.
					if (GameEngine.instance.phase == 13) {
						GameEngine.instance.setsLoaded++;
						if (GameEngine.instance.setsLoaded % 5 == 0) {
							((Canvas)GameCanvas.instance).repaint();
							((Canvas)GameCanvas.instance).serviceRepaints();
						}
					}
				}

				input.close();
			} catch (Exception e) {
			}
		}

		boolean needImages = false;
		// Drops images that are no longer referenced and notes whether any referenced image is
		// missing.
		for(int image = 0; image < imageRefs.length; ++image) {
			if (imageRefs[image] == 0 && images[image] != null) {
				images[image] = null;
			}

			if (imageRefs[image] > 0 && images[image] == null) {
				needImages = true;
			}
		}

		if (needImages) {
			try {
				// /si holds one record per group of variant images: a flag byte, a variant count
				// when the bit with value 2 is set, then one data block per variant.
				DataInputStream input = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/si"));

				for(int image = 0; image < imageRefs.length; ++image) {
					int variants = 1;
					if ((input.readByte() & 2) != 0) {
						variants = input.readByte() + 1;
					}

					boolean wanted = false;

					for(int k = image; k < image + variants; ++k) {
						if (imageRefs[k] > 0 && images[k] == null) {
							wanted = true;
							break;
						}
					}

					if (!wanted) {
						for(int k = 0; k < variants; ++k) {
							input.skipBytes(input.readUnsignedShort());
						}
					} else {
						// The base block is read whenever any variant in the record is wanted,
						// because later variants are read over the same array.
						byte[] data = new byte[input.readUnsignedShort()];
						input.readFully(data);

						for(int k = image; k < image + variants; ++k) {
							if (imageRefs[k] > 0 && images[k] == null) {
								if (k != image) {
									// further variants overwrite the base image data from offset 41
									input.readFully(data, 41, input.readUnsignedShort());
								}

								try {
									images[k] = Image.createImage(data, 0, data.length);
								} catch (Exception e) {
								}
							} else if (k != image) {
								input.skipBytes(input.readUnsignedShort());
							}
						}
					}

					// Steps past the record's extra variants, which the inner loop has already
					// handled.
					image += variants - 1;
					if (GameEngine.instance.phase == 13) {
						GameEngine.instance.imagesLoaded++;
						if (GameEngine.instance.imagesLoaded % 5 == 0) {
							((Canvas)GameCanvas.instance).repaint();
							((Canvas)GameCanvas.instance).serviceRepaints();
						}
					}
				}

				input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Parses a set's mask header and returns its byte length: 1 flag byte, 1 count byte, the
	 * entries, and one offset byte per entry when the bit with value 2 is set; 3 entries with
	 * offsets give 8. An offset of 255 means the entry has none.
	 */
	private byte readHeader(DataInputStream input) {
		try {
			byte headerFlags = input.readByte();
			this.hasExtra = (headerFlags & 1) != 0;
			boolean hasOffsets = (headerFlags & 2) != 0;
			this.headerSkip = (byte)1;
			int maskCount = input.readUnsignedByte();
			this.maskIndex = new byte[maskCount];
			this.maskOffset = new byte[maskCount];
			this.maskUsed = new boolean[maskCount];
			input.readFully(this.maskIndex);
			this.headerSkip += maskCount + 1;
			if (hasOffsets) {
				this.hasMask = true;

				for(int m = 0; m < maskCount; ++m) {
					int offset = input.readUnsignedByte();
					++this.headerSkip;
					if (offset == 255) {
						offset = 0;
					} else {
						this.maskUsed[m] = true;
						this.maskOffset[m] = (byte)offset;
					}

					this.maskIndex[m] += offset;
				}
			}
		} catch (Exception e) {
		}

		return this.headerSkip;
	}

	public final int getFrameCount(int anim) {
		return this.frameSeq[anim].length;
	}

	/**
	 * Undoes acquire for the same variant, clamping image counts at 0; refresh then frees what is
	 * unused.
	 */
	public final void release(int variant) {
		dirty = true;
		this.useCount = (byte)(this.useCount - 1);

		for(int v = 0; v < this.frameUse.length; ++v) {
			if (v == variant || variant == -1) {
				for(int m = 0; m < this.maskIndex.length; ++m) {
					int image = this.maskIndex[m] & 255;
					if (!this.maskUsed[m]) {
						if (groupSizes[imageGroup[image] & 255] > 1) {
							image += v;
						}
					} else {
						image += this.maskOffset[m];
					}

					if (--imageRefs[image] < 0) {
						imageRefs[image] = (byte)0;
					}
				}

				--this.frameUse[v];
			}
		}

	}

	public final int getFrameIndex(int anim, int frame) {
		return this.frameSeq[anim][frame] & 255;
	}

	/**
	 * Predicts the frame after the next advance call without changing the sprite: the next step if
	 * that call would reach the delay and the frame is not the last one, otherwise the current
	 * frame.
	 */
	public final int nextFrame(Sprite sprite) {
		byte[] sequence = this.frameSeq[sprite.animId];
		return sprite.loopCounter + 1 >= this.frameDelay[sprite.animId][sprite.frameNo] && sprite.frameNo < sequence.length - 1 ? sprite.frameNo + 1 : sprite.frameNo;
	}
}
