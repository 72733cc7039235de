package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/* class CustomList
 * ...animated list of items
 */
public abstract class CustomList extends GameCanvas implements Runnable {
    /* list item */
    public static class Item {
		public int type;
		public String text;
		public int scrollX, textOffset;
		public boolean highlighted;

		public Image normalImage;
		public Image focusedImage;
		public Image highlightedImage;
    }

	/* defaults for flags */
    private static boolean showSoftkeys = true;

    /* indices */
    public int selectedIndex = 0;
    /**
     * Vertical pixel position of the title; items are placed below it at topOffset + titleSpace.
     */
    public int topOffset = 52;
    /* 0 - stopped, 1 - idle, 2 - scrolling in, 3 - scrolling out */
    public int state = 0;

    /* metrics */
    public static int itemHeight;
    private static int maxScroll;
    private int visibleCount;

    /* background */
	private static Image background = null;

	/* theme */
	public static SpriteSheet theme = null;

	private Thread thread;
	private Command command;
	private Displayable screen;

    public CustomList(String str) {
		super(str);

		redraw();
    }

    /* load item's images */
	public static void loadItemImages(String s, Item item) {
		item.text = s;

	    int textWidth, textWidth1;
	    int textHeight, textHeight1, textHeight2;

	    item.textOffset = 0;
        int padding = 0;
	    // Item images are exactly as wide as the text in their font, and textOffset centres the
	    // normal-font text inside a theme frame.
	    textWidth = GameCanvas.textFont.stringWidth(s) + padding;
	    textWidth1 = GameCanvas.focusFont.stringWidth(s) + padding;

	    /* text centered horizontally within the frame */
	    item.textOffset += Codec.center(theme.frameWidth, textWidth);

	    padding = Codec.center(theme.frameWidth, textWidth1);

	    /* create */
	    item.normalImage = Image.createImage(textWidth, (textHeight = GameCanvas.textFont.baseHeight()));
	    item.focusedImage = Image.createImage(textWidth1, (textHeight1 = GameCanvas.focusFont.baseHeight()));
	    item.highlightedImage = Image.createImage(textWidth, (textHeight2 = GameCanvas.textFont.baseHeight()));

	    /* draw */
	    Graphics g = item.normalImage.getGraphics();
	    Graphics g1 = item.focusedImage.getGraphics();
	    Graphics g2 = item.highlightedImage.getGraphics();

		theme.setState(2);
		g2.setClip(0, 0, textWidth, item.highlightedImage.getHeight());
		// The frame is drawn shifted up by itemHeight and left by textOffset, so the image gets
		// the part of the frame that lies behind the text and blends in when pasted at that
		// offset.
		theme.draw(g2, 0 - item.textOffset, 0 - CustomList.itemHeight);
		g2.setClip(0, 0, textWidth, item.highlightedImage.getHeight());
		GameCanvas.textFont.drawString(g2, 0, 0, s);

	    theme.setState(0);
		g1.setClip(0, 0, textWidth1, item.focusedImage.getHeight());
	    theme.draw(g1, 0 - item.textOffset, 0 - CustomList.itemHeight);
	    g1.setClip(0, 0, textWidth1, item.focusedImage.getHeight());
	    GameCanvas.focusFont.drawString(g1, 0, 0, s);

	    theme.setState(1);
	    g.setClip(0, 0, textWidth, item.normalImage.getHeight());
	    theme.draw(g, 0 - item.textOffset, 0 - CustomList.itemHeight);
	    g.setClip(0, 0, textWidth, item.normalImage.getHeight());
	    GameCanvas.textFont.drawString(g, 0, 0, s);
	}

	/* show softkeys */
	public static void showSoftkeys() {
		showSoftkeys = true;
	}

	/* hide softkeys */
	public static void hideSoftkeys() {
		showSoftkeys = false;
	}

	/* start scroll */
	public final void startScroll() {
		// Every item restarts off-screen to the left, one frame width out, so the scroll-in
		// animation slides them in from the edge.
		state = 2;

		for (int i = 0; i < items.size(); ++i)
			((Item)items.elementAt(i)).scrollX =
				0 - CustomList.theme.frameWidth;

		select(0, true);
	}

	/* key hooks */
	public final void keyPressed(int keyCode) {
		if (keyCode == Canvas.KEY_STAR) { /* '*' */
			Thread thread = new Thread() {
				public void run() {
					new MessageBox(GameCanvas.display,
						"\nfree memory = " + Runtime.getRuntime().freeMemory() +
						"\nstate = " + state +
						"\n",
						false);
				}
			};

			thread.start();
		}

		// Keys are ignored while items are still scrolling in or out.
		if (state == 1)
			super.keyPressed(keyCode);
	}

	/* scroll items */
	public final void run() {
		try {
			long frameDuration, elapsedTime, sleepTime;
			Item item;

			while (state != 0) {
				elapsedTime = System.currentTimeMillis();

				switch (state) {
				case 2:
					try {
						if (items != null && items.size() > 0) {
							// Scroll-in: the first visible item always advances 30 px per frame,
							// and each later one starts only once its predecessor is more than 30
							// px into view, which gives a staggered cascade.
							for (int i = firstVisible; i < visibleCount + firstVisible; ++i) {
								if ((item = (Item)items
									.elementAt(i)).scrollX < maxScroll) {
									if (i > firstVisible
										&&
										((Item)items
										.elementAt(i - 1)).scrollX > -CustomList.theme.frameWidth + 30) {
										item.scrollX += 30;
									} else
									if (i == firstVisible) {
										item.scrollX += 30;
									}
								} else {
									item.scrollX = maxScroll;
								}
							}

							// This reads index visibleCount - 1 without adding firstVisible, so the
							// end test only matches the last visible row when firstVisible is 0, as
							// after startScroll's select(0).
							if (((Item)items.elementAt(visibleCount - 1)).scrollX >= maxScroll) {
								for (int i = 0; i < items.size(); ++i) {
									item = (Item)items.elementAt(i);
									item.scrollX = maxScroll;
								}

								// All items, including those scrolled out of view, snap to the
								// resting position so later scrolling shows them aligned.
								state = 1;
							} /* scroll end */

							repaint();
							serviceRepaints();
						}
					} catch (Exception e) { }
					break;

				case 3:
					try {
						if (items != null && items.size() > 0) {
							for (int i = firstVisible; i < visibleCount + firstVisible; ++i) {
								item = (Item)items.elementAt(i);

								if (i > firstVisible &&
										((Item)items.elementAt(i - 1)).scrollX > maxScroll + 30) {
									item.scrollX += 30;
								} else
								if (i == firstVisible) {
									item.scrollX += 30;
								}
							}

							// The list reaches state 0 once the last item of the scrolled window has
							// left the right edge; the loop then exits.
							if (((Item)items.elementAt(firstVisible + visibleCount - 1)).scrollX >= GameCanvas.screenWidth) {
								state = 0;

								repaint();
								serviceRepaints();
							} else {
								repaint();
								serviceRepaints();
							}
						}
					} catch (Exception e) { }
					break;
				}

				// Target is about 30 ms per frame; an overrunning frame yields instead of
				// sleeping.
				frameDuration = 30;
				sleepTime = frameDuration - (System.currentTimeMillis() - elapsedTime);
				if (sleepTime > 0) {
					synchronized(this) {
						wait(sleepTime);
					}
				} else Thread.yield();
			}

			stopAnimation();

			if (state == 0) {
				// The action chosen in onCommand is delivered only after the scroll-out ends, so
				// the next screen appears once the list has left.
				commandAction(command, screen); /// resume
			}
		} catch (Exception e) {
			MessageBox.appendLog("Custom list: run failed - " +
				e.toString()
			);
		}
	}

	/* start scroll */
	public final synchronized void startAnimation() {
		// Guard against starting a second animation thread; stopAnimation clears the field so the
		// list can be animated again.
		if (thread == null) {
			thread = new Thread(this);
			state = 2;
			thread.start();
		}
	}

	/* stop scroll */
	public final synchronized void stopAnimation() {
		if (thread != null) {
			thread = null;
		}
	}

    /* set new top offset */
    public final void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
		redraw();
    }

	/* set title position; -1 centers it */
	public final void setScrollPos(int position) {
		// titleX holds the title's x position here. For example, -1 centres the title: on a
		// 240-px screen with a 100-px title this gives about 70, if Codec.center returns half the
		// difference.
		if (position != -1)
			titleX = position;
		else titleX = Codec.center(GameCanvas.screenWidth, GameCanvas.titleFont.stringWidth(title));

		redraw();
	}

	/* attach command */
	public final void attachCommand(Command c) {
		super.attachCommand(c);
	}

	/* append element to list */
	public final void addItem(Object object) {
		// Only String objects are added; any other object is dropped silently.
		if (object instanceof String) {
			final Object objec = object;

			Item item = new Item() {
				{
					type = 1;
					scrollX = 0 - CustomList.theme.frameWidth;
					highlighted = false;

					CustomList.loadItemImages((String)objec, this);
				}
			};

			items.addElement(item);

			/* reset index */
			selectedIndex = 0;
			// Adding an item resets the selection and the scroll window to the top.
			firstVisible = 0;

			redraw();
		}
	}

	/* append static item */
    public final void appendItem(final String s) {
		if (s != null) {
			Item item = new Item() {
				{
					type = 1;
					scrollX = 0 - CustomList.theme.frameWidth;
					highlighted = false;

					CustomList.loadItemImages(s, this);
				}
			};

			items.addElement(item);

			/* reset index */
			selectedIndex = 0;
			firstVisible = 0;

			redraw();
		}
    }

	/* append typed item */
    public final void appendTypedItem(final String s, final int itemType) {
		if (s != null) {
			Item item = new Item() {
				{
					this.type = itemType;
					scrollX = 0 - CustomList.theme.frameWidth;
					highlighted = false;

					CustomList.loadItemImages(s, this);
				}
			};

			items.addElement(item);

			/* reset index */
			selectedIndex = 0;
			firstVisible = 0;

			redraw();
		}
	}

	/* reset item (dynamic) */
	public final void setItem(int itemIndex, String s) {
		if (itemIndex >= 0 && itemIndex < items.size()) {
			if (s != null) {
				Item item;
				loadItemImages(s, item = (Item)items.elementAt(itemIndex));

				redraw();
			}
		}
	}

    /* clear items */
    public final void clearItems() {
		items.removeAllElements();
    }

	/* handle pointer input */
	public final void pointerPressed(int x, int y) {
		boolean touchedItem = false, touchedCommand = false;

		// limit is the number of visible rows, capped by the item count, and gives the height of
		// the touchable item area.
		int limit = pageRows < items.size() ?
			pageRows
			: items.size();

		/* check if the bounds were exceeded (for items) */
		if (y < (topOffset + titleSpace)
			|| y > (topOffset + titleSpace + limit * rowHeight))
			touchedItem = true;

		/* ... and for the softkeys */
		if (y < GameCanvas.screenHeight - softKeyHeight
			|| (x > (1 + leftLabelWidth) &&
			x < GameCanvas.screenWidth - rightLabelWidth - 1))
			touchedCommand = true;

		/* went beyond... */
		if (touchedItem && touchedCommand) return;

		/* item area was touched? */
		if (!touchedItem) {
			/* relative position among other items */
			int targetIndex;

			/* relative position; must match an nonempty list element */
			if ((targetIndex = firstVisible + (y - topOffset - titleSpace) / rowHeight) == selectedIndex)
				onCommand(null, null);
			else {
				selectedIndex = targetIndex;
				repaint();
			}

			return;
		} else {
			// Any touch outside the item area counts as a softkey press: the right side goes to
			// the primary command and everything else to the secondary one.
			if (x >= GameCanvas.screenWidth - rightLabelWidth - 1) {
				onCommand(primaryCommand, this);
			} else {
				onCommand(secondaryCommand, this);
			}
		}
	}

	/* handle pointer input */
	public final void pointerReleased(int x, int y) { }

	/* background */
    public static void setBackground(Image i) {
		background = i;
    }

	/* set theme */
	public static void setTheme(Image i, SpriteSheet sheet) {
		background = i;

		theme = sheet;

		// maxScroll is the x position that centres a frame on screen, which is where items rest.
		maxScroll = Codec.center(GameCanvas.screenWidth,
			theme.frameWidth
		);

		// itemHeight is the vertical offset that centres the text inside a frame; loadItemImages
		// relies on it to align its frame crop.
		itemHeight = Codec.center(theme.frameHeight,
			GameCanvas.textFont.baseHeight()
		);
	}

	/* item type */
	public final int itemType(int itemIndex) {
		return 0;
	}

    /* get item text */
    public final String getItemText(int itemIndex) {
		Item item;
		return (item = (Item)items.elementAt(itemIndex)).text;
    }

    /* get size */
    public final int size() {
		return items.size();
    }

    /* select */
    public final void select(int index, boolean need) {
		if (need && index >= 0 && index < items.size()) {
			selectedIndex = index;
			firstVisible = index;
		}
    }

    /* handle key */
	public final void handleKey(int keyCode) {
		if (state != 1)
			return;

		switch (keyCode) {
		/* up */
		case Canvas.UP:
			if (selectedIndex > 0) {
				--selectedIndex;

				// Moving up keeps the selection below the top row by scrolling the window while
				// firstVisible is above 0.
				if (selectedIndex < firstVisible + 1 &&
					firstVisible != 0)
					--firstVisible;
			} else {
				selectedIndex = items.size() - 1;

				// Wrapping from the top jumps to the last item and scrolls so it sits on the
				// bottom row. For example, with 10 items and pageRows 4, firstVisible becomes 9 - 3 =
				// 6.
				firstVisible = selectedIndex -
					(pageRows - 1);

				if (firstVisible < 0)
					firstVisible = 0;
			}
			break;

		/* down */
		case Canvas.DOWN:
			if (selectedIndex < items.size() - 1) {
				++selectedIndex;

				/* skip if below bottom border */
				if (selectedIndex - firstVisible > pageRows - 2 &&
					selectedIndex != (items.size() - 1))
					++firstVisible;

			} else {
				selectedIndex = 0;
				firstVisible = 0;
			}
			break;
		}

		/* skip highlighted items, while up or down can reach one that is not */
		int free = 0;
		for (int i = 0; i < items.size(); ++i)
			if (!((Item)items.elementAt(i)).highlighted)
				++free;

		if (free > 0 && (keyCode == Canvas.UP || keyCode == Canvas.DOWN) &&
			((Item)items
			.elementAt(selectedIndex)).highlighted == true)
			handleKey(keyCode);

		/* repaint */
		repaint();
	}

	/* perform command */
    public final void onCommand(Command c, Displayable d) {
		Item selected = (Item)items.elementAt(selectedIndex);

		/* handle item action */
		if (c == null) {
			/* highlighted items can't be selected */
			if (selected.highlighted == true)
				return;

			/* set select as current command */
			command = List.SELECT_COMMAND;
			screen = this;
		} else {
			/* only back works on a highlighted item */
			if (selected.highlighted == true
				&& c.getCommandType() != Command.BACK)
				return;

			/* store */
			command = c;
			screen = d;
		}

		/* dynamic item with a screen command: no animation */
		if (selected.type == 2 &&
			c != null &&
			c.getCommandType() == Command.SCREEN) {
			commandAction(command, screen);
			return;
		}

		/* dynamic item selected: no animation */
		if (selected.type == 2 && c == null) {
			commandAction(command, screen);
			return;
		}

		/* apply changes, wait for the animation end */
		state = 3;
    }

    /* highlight (lock) an item */
	public final void highlight(int itemIndex) {
		if (items == null)
			return;

		if (itemIndex < 0 || itemIndex > items.size() - 1)
			throw new IndexOutOfBoundsException(
				"Index of item out of range: " + itemIndex
			);

		((Item)items
			.elementAt(itemIndex)).highlighted = true;

		repaint();
	}

	/* unhighlight (unlock) an item */
	public final void unhighlight(int itemIndex) {
		if (items == null)
			return;

		if (itemIndex < 0 || itemIndex > items.size() - 1)
			throw new IndexOutOfBoundsException(
				"Index of item out of range: " + itemIndex
			);

		((Item)items
			.elementAt(itemIndex)).highlighted = false;

		repaint();
	}

    /* rebuild menu */
	public final void redraw() {
		if (theme == null)
			return;

		/* leave room for the title */
		if (title != null)
			titleSpace = titleFontHeight + 4;
		else titleSpace = 0;

		// Each row is one frame tall plus a 2-px gap.
		rowHeight = CustomList.theme.frameHeight + 2;
		softKeyHeight = commandFontHeight + 2;

		if (secondaryCommand != null)
			leftLabelWidth = GameCanvas.commandFont.stringWidth(
				secondaryCommand.getLabel()
			);

		if (primaryCommand != null)
			rightLabelWidth = GameCanvas.commandFont.stringWidth(
				primaryCommand.getLabel()
			);

		// pageRows is the number of rows that fit, rounded up, so a partly visible row counts. For
		// example, with 120 px free and 26-px rows it is 4 full rows plus 1 partial, so 5.
		int totalSpace = GameCanvas.screenHeight
			- topOffset -
			titleSpace - softKeyHeight - rowHeight;

		pageRows = totalSpace / rowHeight;

		pageRows += (totalSpace % rowHeight) > 0 ? 1 : 0;

		visibleCount = pageRows < items.size() ?
			pageRows : items.size();

		// An empty list leaves selectedIndex at -1.
		if (selectedIndex > items.size() - 1)
			selectedIndex = items.size() - 1;

		repaint(); /* new offset */
	}

    /* draw menu */
	public final synchronized void paint(Graphics g) {
		try {
			/* input */
			Graphics canvas = null;

			/* set graphics */
			if (buffer != null) {
				// With an off-screen buffer, everything is drawn into it and copied to the screen
				// at the end to avoid flicker.
				canvas = g;
				g = this.buffer.getGraphics();
			}

			/* clear */
			if (background != null) {
				int width = background.getWidth();
				int height = background.getHeight();

				g.drawImage(
					background,
					Codec.center(GameCanvas.screenWidth, width),
					Codec.center(GameCanvas.screenHeight, height),
					Graphics.TOP | Graphics.LEFT
				);
			} else {
				g.setColor(0x828282);

				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}

			/* draw title */
			if (title != null)
				GameCanvas.titleFont.drawString(g, titleX, topOffset, title);

			/* draw items */
			if (items.size() > 0) {
				Item item;

				Image surface = null;

				for (int i = 0; i < visibleCount; ++i) {
					item = (Item)items
						.elementAt(i + firstVisible);

					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

					/* item is focused */
					if (i + firstVisible == selectedIndex) {
						theme.setState(0);
						surface = item.focusedImage;

					} else

					/* item is highlighted */
					if (item.highlighted) {
						theme.setState(2);
						surface = item.highlightedImage;

					} else

					/* item is not highlighted */
					{
						theme.setState(1);
						surface = item.normalImage;
					}

					theme.draw(g,
						item.scrollX,
						topOffset + titleSpace + i * rowHeight
					);

					g.drawImage(surface,
						item.scrollX + item.textOffset,
						topOffset + titleSpace + i * rowHeight + CustomList.itemHeight,
						Graphics.TOP | Graphics.LEFT
					);

					surface = null;
				}

				item = null;
			}

			/* draw softkeys */
			if (showSoftkeys) {
				if (secondaryCommand != null) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

					GameCanvas.commandFont.drawString(g,
						1,
						GameCanvas.screenHeight - softKeyHeight + 2,
						secondaryCommand.getLabel()
					);
				}

				if (primaryCommand != null) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

					GameCanvas.commandFont.drawString(g,
						GameCanvas.screenWidth - rightLabelWidth - 1,
						GameCanvas.screenHeight - softKeyHeight + 2,
						primaryCommand.getLabel()
					);
				}
			}

			/* draw overlay */
			if (overlay != null) {
				overlay.draw(g, overlayX, overlayY);
			}

			/* if buffering was turned on */
			if (canvas != null)
				canvas.drawImage(this.buffer,
					0, 0, Graphics.TOP | Graphics.LEFT
				);
		} catch (Exception e) {
			MessageBox.appendLog(
				"CustomList.paint() failed:\n" + e.toString()
			);
		}
	}

}
