/*
 * Draws a small overview map of the current scene and lets the player pick points on it with keys
 * or taps. loadScene reads a grid of color indices, and buildMapImage paints each cell as a small
 * rectangle placed by toScreenX/toScreenY, using the colors that loadPalette read in the
 * constructor. render then draws that image every frame, shifted so the selected node eases toward
 * the screen center, and overlays nodes, a bobbing selector and a scrolling hint line. setNodes
 * has to run before selection input is handled, because selectNode, findNodeAt and the Fire and
 * tap handlers read selected and nodes. Input ends in Form2 dialogs or canvas state changes, and
 * leaving the view drops the image and the static tile grid.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
	/**
	 * Builds a table of the marker and sign nodes and shows it
	 * in the path-finding dialog.
	 */
	public final void showNpcList(){
		// Rows are collected into one string and later substituted for the {npc} placeholder of
		// the dialog layout, so the first row is a header built from two localized strings.
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer().append("<tr><td><a>").append(GameUtil.strings[133]).append("</a></td><td><a>").append(GameUtil.strings[134]).append("</a></td></tr>").toString());
		int markerCount = markers.size();

		for(int idx = 0; idx < markerCount; ++idx) {
			Door node = (Door)markers.elementAt(idx);
			// Each row starts from rowTemplate, whose link carries the node's column and row in
			// its command and shows them as "col,row"; a node at col 12, row 7 shows "12,7".
			String row = Painter.replace(this.rowTemplate, "{name}", node.name);
			row = Painter.replace(row, "{row}", new StringBuffer().append("").append(node.row).toString());
			row = Painter.replace(row, "{col}", new StringBuffer().append("").append(node.col).toString());
			row = Painter.replace(row, "{zuobiao}", new StringBuffer().append(node.col).append(",").append(node.row).toString());
			new StringBuffer().append("nd.name=").append(node.name).append("nd.type=").append(node.type).toString();
			// Type ranges pick a color from typeColors: below 3 uses the first, 3 to 4 the second,
			// and 5 to 6 the third. Odd types get "！" and even types get "？". For types 7 and
			// above, neither {color} nor {type} is replaced, so both placeholders stay in the row
			// text.
			if(node.type < 3) {
				String colored = Painter.replace(row, "{color}", this.typeColors[0]);
				if(node.type % 2 != 0) {
					row = Painter.replace(colored, "{type}", "！");
				} else {
					row = Painter.replace(colored, "{type}", "？");
				}
			} else if(node.type >= 3 && node.type < 5) {
				String colored = Painter.replace(row, "{color}", this.typeColors[1]);
				if(node.type % 2 != 0) {
					row = Painter.replace(colored, "{type}", "！");
				} else {
					row = Painter.replace(colored, "{type}", "？");
				}
			} else if(node.type >= 5 && node.type < 7) {
				String colored = Painter.replace(row, "{color}", this.typeColors[2]);
				if(node.type % 2 != 0) {
					row = Painter.replace(colored, "{type}", "！");
				} else {
					row = Painter.replace(colored, "{type}", "？");
				}
			}

			buffer.append(row);
		}

		// Sign rows use the same template and color ranges as marker rows, but their {type} mark
		// is always replaced with an empty string.
		int signCount = signs.size();

		for(int idx = 0; idx < signCount; ++idx) {
			Door node = (Door)this.signs.elementAt(idx);
			String row = Painter.replace(this.rowTemplate, "{name}", node.name);
			row = Painter.replace(row, "{row}", new StringBuffer().append("").append(node.row).toString());
			row = Painter.replace(row, "{col}", new StringBuffer().append("").append(node.col).toString());
			row = Painter.replace(row, "{zuobiao}", new StringBuffer().append(node.col).append(",").append(node.row).toString());
			String colored;
			if(node.type < 3) {
				colored = Painter.replace(row, "{color}", this.typeColors[0]);
				if(node.type % 2 == 0) {
					row = Painter.replace(colored, "{type}", "");
				} else {
					row = Painter.replace(colored, "{type}", "");
				}
			} else if(node.type >= 3 && node.type < 5) {
				colored = Painter.replace(row, "{color}", this.typeColors[1]);
				if(node.type % 2 == 0) {
					row = Painter.replace(colored, "{type}", "");
				} else {
					row = Painter.replace(colored, "{type}", "");
				}
			} else if(node.type >= 5 && node.type < 7) {
				colored = Painter.replace(row, "{color}", this.typeColors[2]);
				if(node.type % 2 != 0) {
					;
				}

				row = Painter.replace(colored, "{type}", "");
			}

			buffer.append(row);
		}

		// The XML is read through GameUtil.readEncodedText, filled in, parsed into a Form2 with
		// the canvas as both owner and listener, and handed to the canvas. If parsing throws, the
		// trace is printed and the possibly half-loaded form is still shown.
		String xml = Painter.replace(GameUtil.readEncodedText("/xml/findPathNpc.xml"), "{npc}", buffer.toString());
		Form2 form = new Form2(PacketHandler.getCanvas(), PacketHandler.getCanvas());

		try {
			form.load(Painter.openStream(xml), "form");
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		PacketHandler.getCanvas().handle(form);
	}

	/**
	 * Sets marker, sign and sprite visibility; "0" means visible.
	 */
	public final void applyFlags(String markerFlag,String signFlag,String spriteFlag){
		// Each flag is compared as a string, so only exactly "0" shows a layer; "1", "" or " 0"
		// all hide it, and a null argument throws a NullPointerException. drawNodes reads these
		// three fields on every frame.
		if(markerFlag.equals("0")) {
			this.showMarkers = true;
		} else {
			this.showMarkers = false;
		}

		if(signFlag.equals("0")) {
			this.showSigns = true;
		} else {
			this.showSigns = false;
		}

		if(spriteFlag.equals("0")) {
			this.showSprites = true;
		} else {
			this.showSprites = false;
		}

	}

    /**
     * Distinct colors taken from elemColors, in first-seen order; built once by loadPalette.
     */
    public int[] palette;
    /**
     * Color index per cell, indexed [col][row]. It is static, so it is shared by all instances and
     * is replaced by each loadScene and cleared by clearScene.
     */
    public static byte[][] tiles;
    /**
     * A cell is 2 pixels wide and 1 high at scale 1. These values drive the projection in
     * toScreenX/toScreenY and the image size in buildMapImage.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Horizontal shift that keeps projected X non-negative; loadScene sets it to half of tileWidth
     * times rows, which equals rows for the 2-pixel width.
     */
    public int originX;
    public int scale;
    /**
     * Color per index, read from /elemColor.dat and looked up by cellColor with the tile byte as
     * an unsigned index.
     */
    private int[] elemColors;
    public Image mapImage;
    public int cols;
    public int rows;
    public boolean toggle;
    public Vector objects;
    public Vector markers;
    public Vector signs;
    /**
     * Selectable nodes in this order: the player node at index 0, then objects, markers and signs.
     * selIndex and prevIndex index into it.
     */
    public Vector nodes;
    public String[] typeColors;
    public String rowTemplate;
    public boolean showMarkers;
    public boolean showSigns;
    public boolean showSprites;
    public Door selected;
    /**
     * Selected node position in map-image pixels at scale 1, without the scroll offset; render
     * adds scrollX/scrollY to it when drawing.
     */
    public int selScreenX;
    public int selScreenY;
    /**
     * Direction keys checked by findPressedKey in this order; the first one pressed wins.
     */
    private static final byte[] keyCodes = new byte[]{GameScreen.ACTION_UP, GameScreen.ACTION_DOWN, GameScreen.ACTION_LEFT, GameScreen.ACTION_RIGHT};
    /**
     * prevIndex holds the selection from before the last tap, so handleClick can tell a second tap
     * on the same node.
     */
    public int selIndex;
    public int prevIndex;
    public byte taskNpcDisplay;
    public byte otherNpcDisplay;
    public byte teamDisplay;
    /**
     * Current pixel offset of the map image on screen. smoothScroll eases it toward the selection,
     * and drawNodes resets it to the exact centering value.
     */
    private int scrollX;
    private int scrollY;
    public boolean interactive;
    public boolean confirmExit;
    /**
     * Set when the view has settled on the selection or the player node is selected; render draws
     * the selected name above the selector only while it is true.
     */
    private boolean atCenter;
    private int selWidth;
    /**
     * Hint text shown in the bottom strip between marqueeMargin and the right margin. When it is
     * wider than that strip, marqueeScrolls is set and render moves marqueeX left each frame.
     */
    private String marqueeText;
    private boolean marqueeScrolls;
    private int marqueeX;
    private int marqueeOffset;
    private int marqueeMargin;

    /**
     * The last four scroll targets as {x, y}; smoothScroll averages them so the view does not jump
     * when the selection changes.
     */
    private int[][] trail;
    /**
     * Steps through -8, -6, ..., 8 and then wraps to -8. drawSelector turns it into the vertical
     * bob of the arrow.
     */
    private byte waveOffset;
    private byte frame = 0;

        /**
         * Sets the defaults for an empty scene. When interactive, it decides whether the hint text
         * scrolls and where it starts, then loads the color table. Nodes stay empty until setNodes
         * is called.
         */
        public MapView(boolean interactive) {
        this.tileWidth = 2;
        this.tileHeight = 1;
        this.scale = 1;
        this.elemColors = null;
        this.mapImage = null;
        this.toggle = false;
        this.objects = new Vector();
        this.markers = new Vector();
        this.signs = new Vector();
        this.nodes = new Vector();
        this.typeColors = new String[]{"ff0000", "ffff00", "a9a9a9"};
        this.rowTemplate = "<tr><td><a c='{color}'>{type}</a><a>{name}</a></td><td><a cmd='g:lookNpc:{col},{row}' oc='cancelAll()'>{zuobiao}</a></td></tr>";
        this.showMarkers = true;
        this.showSigns = true;
        this.showSprites = true;
        this.selIndex = 0;
        this.prevIndex = 0;
        this.confirmExit = false;
        this.atCenter = false;
        this.marqueeMargin = 52;
        this.marqueeText = GameUtil.strings[129];
        this.marqueeScrolls = false;
        this.trail = new int[4][2];
        this.waveOffset = -8;
        this.interactive = interactive;
        if(interactive) {
            // The strip is the screen width minus 52 pixels on each side. On a 240-pixel screen a
            // 100-pixel text fits in the 136-pixel strip and starts at 52 + ((136 - 100) >> 1) =
            // 70, which centers it. A wider text starts scrolling from mid-screen instead.
            if(GameScreen.font.stringWidth(this.marqueeText) > GameScreen.screenWidth - this.marqueeMargin * 2) {
                this.marqueeScrolls = true;
                this.marqueeX = GameScreen.screenWidth >> 1;
            } else {
                this.marqueeX = this.marqueeMargin + (GameScreen.screenWidth - this.marqueeMargin * 2 - GameScreen.font.stringWidth(this.marqueeText) >> 1);
            }
        }

        this.loadPalette();
    }

    /**
     * Returns the first pressed key's code minus base, or -1 when none of the keys is pressed.
     * render passes 10 as base, and selectNode acts only on results from 0 to 3.
     */
    private static byte findPressedKey(byte[] keys, byte base) {
        int count = keys.length;

        for(int idx = 0; idx < count; ++idx) {
            if(PacketHandler.getCanvas().isActionPressed(keys[idx])) {
                return (byte)(keys[idx] - base);
            }
        }

        return -1;
    }

    /**
	 * Moves the keyboard-driven selection to the next node
	 * in the given direction, keeping the current one if no neighbor is found.
	 */
    private void selectNode(byte direction) {
        int index;
        // Values outside 0 to 3 keep the current index, but the selected node, its screen position
        // and the width of its name are still refreshed.
        if(direction >= 0 && direction < 4) {
            int neighbor;
            if((neighbor = this.findNeighbor(direction)) != -1) {
                index = neighbor;
            } else {
                index = this.selIndex;
            }
        } else {
            index = this.selIndex;
        }

        this.selIndex = index;
        this.selected = (Door)this.nodes.elementAt(this.selIndex);
        this.selScreenX = this.toScreenX(this.selected.col, this.selected.row, 1);
        this.selScreenY = this.toScreenY(this.selected.col, this.selected.row, 1);
        this.selWidth = GameScreen.font.stringWidth(this.selected.name);
    }

    /**
	 * Finds the nearest node in a given direction from the current selection.
	 * Uses weighted distance formulas biased toward the movement axis.
	 */
    private int findNeighbor(byte direction) {
        // Recomputes the selection's map position first, because the player node's coordinates can
        // change between frames.
        this.selScreenX = this.toScreenX(this.selected.col, this.selected.row, 1);
        this.selScreenY = this.toScreenY(this.selected.col, this.selected.row, 1);
        int currentX = this.selScreenX;
        int currentY = this.selScreenY;
        // Starting at 1000 means candidates scored 1000 or more are never chosen. When nothing
        // qualifies, the current index is returned.
        int bestDistance = 1000;
        int bestIndex = this.selIndex;
        switch(direction) {
        // Cases 0 and 1 search above and below (smaller or larger Y) and score horizontal drift
        // three times as heavily. From (40,15), a node at (42,10) scores 2*3 + 5 = 11 and one at
        // (40,5) scores 0 + 10 = 10, so the straight-up node wins.
        case 0: {
            int count = this.nodes.size();

            for(int idx = 0; idx < count; ++idx) {
                if(idx != this.selIndex) {
                    Door node = (Door)this.nodes.elementAt(idx);
                    int nodeX = this.toScreenX(node.col, node.row, 1);
                    int nodeY = this.toScreenY(node.col, node.row, 1);
                    int distance = Math.abs(currentX - nodeX) * 3 + Math.abs(currentY - nodeY);
                    if(bestDistance > distance && currentY > nodeY) {
                        bestDistance = distance;
                        bestIndex = idx;
                    }
                }
            }
            break;
        }
        case 1: {
            int count = this.nodes.size();

            for(int idx = 0; idx < count; ++idx) {
                if(idx != this.selIndex) {
                    Door node = (Door)this.nodes.elementAt(idx);
                    int nodeX = this.toScreenX(node.col, node.row, 1);
                    int nodeY = this.toScreenY(node.col, node.row, 1);
                    int distance = Math.abs(currentX - nodeX) * 3 + Math.abs(nodeY - currentY);
                    if(bestDistance > distance && currentY < nodeY) {
                        bestDistance = distance;
                        bestIndex = idx;
                    }
                }
            }
            break;
        }
        // Cases 2 and 3 search left and right (smaller or larger X) and weight vertical drift
        // three times instead, which favors nodes in the same row of the screen.
        case 2: {
            int count = this.nodes.size();

            for(int idx = 0; idx < count; ++idx) {
                if(idx != this.selIndex) {
                    Door node = (Door)this.nodes.elementAt(idx);
                    int nodeX = this.toScreenX(node.col, node.row, 1);
                    int nodeY = this.toScreenY(node.col, node.row, 1);
                    int distance = Math.abs(currentX - nodeX) + Math.abs(currentY - nodeY) * 3;
                    if(bestDistance > distance && currentX > nodeX) {
                        bestDistance = distance;
                        bestIndex = idx;
                    }
                }
            }
            break;
        }
        case 3: {
            int count = this.nodes.size();

            for(int idx = 0; idx < count; ++idx) {
                if(idx != this.selIndex) {
                    Door node = (Door)this.nodes.elementAt(idx);
                    int nodeX = this.toScreenX(node.col, node.row, 1);
                    int nodeY = this.toScreenY(node.col, node.row, 1);
                    int distance = Math.abs(currentX - nodeX) + Math.abs(currentY - nodeY) * 3;
                    if(bestDistance > distance && currentX < nodeX) {
                        bestDistance = distance;
                        bestIndex = idx;
                    }
                }
            }
            break;
        }
        default:
            break;
        }

        return bestIndex;
    }

    /**
	 * Moves the player node (flag -1) to the player's current position.
	 */
    public final void syncPlayerNode() {
        // Only the first node with flag -1 is moved; the loop stops there, and if no such node
        // exists nothing changes.
        int count = this.nodes.size();

        for(int idx = 0; idx < count; ++idx) {
            Door node;
            if((node = (Door)this.nodes.elementAt(idx)).flag == -1) {
                node.col = PacketHandler.getHero().sceneCol;
                node.row = PacketHandler.getHero().sceneRow;
                return;
            }
        }

    }

    /**
	 * Sets the navigation nodes for the current view.
	 * Combines world objects, markers, and signs into a single node list
	 * with the player node first.
	 */
    public final void setNodes(Vector objects, Vector markers, Vector signs) {
        // The vectors are stored as given, so showNpcList and drawNodes read the caller's current
        // contents.
        this.objects = objects;
        this.markers = markers;
        this.signs = signs;
        this.nodes.removeAllElements();
        // The player node is labeled with a localized prefix and the hero's name in parentheses,
        // and both of its byte arguments are -1. Checks elsewhere use flag -1 to recognize it.
        Door playerNode = new Door(new StringBuffer().append(GameUtil.strings[130]).append("(").append(PacketHandler.getHero().userName).append(")").toString(), PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow, (byte)-1, (byte)-1);
        this.nodes.addElement(playerNode);
        this.addNodes(this.objects);
        this.addNodes(this.markers);
        this.addNodes(this.signs);
        // Selection always resets to the player node, and its screen position and name width are
        // computed for render.
        this.selected = (Door)this.nodes.elementAt(0);
        this.selScreenX = this.toScreenX(this.selected.col, this.selected.row, 1);
        this.selScreenY = this.toScreenY(this.selected.col, this.selected.row, 1);
        this.selWidth = GameScreen.font.stringWidth(this.selected.name);
    }

    /**
	 * Adds all nodes from a vector to the navigation node list.
	 */
    private void addNodes(Vector source) {
        int count = source.size();

        for(int idx = 0; idx < count; ++idx) {
            Door node = (Door)source.elementAt(idx);
            this.nodes.addElement(node);
        }

    }

    /**
	 * Draws markers, signs, the player sprite, the sprites of buildings
	 * owned by the current player and enemy building dots.
	 */
    private void drawNodes(Graphics g, int scale, int offsetX, int offsetY) {
        // toggle flips on every call and is also flipped by findNodeAt.
        this.toggle = !this.toggle;
        int objectCount = this.objects.size();

        for(int idx = 0; idx < objectCount; ++idx) {
            this.objects.elementAt(idx);
        }

        if(this.showMarkers) {
            int markerCount = this.markers.size();

            for(int idx = 0; idx < markerCount; ++idx) {
                Door marker = (Door)this.markers.elementAt(idx);
                int x = this.toScreenX(marker.col, marker.row, scale);
                int y = this.toScreenY(marker.col, marker.row, scale);
                // Marker icons are drawn 4 pixels left and 16 pixels above the projected point.
                // Types below 7 use icon 338 + type - 1 (type 3 gives 340), and other types use
                // type - 4 (type 9 gives 5).
                int iconX = x - 4;
                int iconY = y - 16;
                if(marker.type < 7) {
                    GameCanvas.sharedPainter.drawIcon(g, 338 + marker.type - 1, iconX + offsetX, iconY + offsetY, 0);
                } else {
                    GameCanvas.sharedPainter.drawIcon(g, marker.type - 4, iconX + offsetX, iconY + offsetY, 0);
                }
            }
        }

        if(this.showSigns) {
            int signCount = this.signs.size();

            for(int idx = 0; idx < signCount; ++idx) {
                Door sign = (Door)this.signs.elementAt(idx);
                int x = this.toScreenX(sign.col, sign.row, scale);
                int y = this.toScreenY(sign.col, sign.row, scale);
                // Signs use the 8 by 23 sprite cell at x 8, anchored bottom-center on the point.
                // The player below uses the cell at x 0.
                g.drawRegion(PacketHandler.getMap().npcSprite, 8, 0, 8, 23, 0, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        int playerX = this.toScreenX(PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow, scale);
        int playerY = this.toScreenY(PacketHandler.getHero().sceneCol, PacketHandler.getHero().sceneRow, scale);
        // Keeps node 0, the player, at the hero's current cell, so the list and the selection
        // follow movement.
        if(this.nodes.size() > 0) {
            Door playerNode;
            (playerNode = (Door)this.nodes.elementAt(0)).col = PacketHandler.getHero().sceneCol;
            playerNode.row = PacketHandler.getHero().sceneRow;
        }

        // While the player is selected, the selection position follows the hero every frame, and
        // the name label is forced on.
        if(this.selected != null && this.selected.flag == -1) {
            this.selScreenX = this.toScreenX(this.selected.col, this.selected.row, 1);
            this.selScreenY = this.toScreenY(this.selected.col, this.selected.row, 1);
            this.atCenter = true;
        }

        // Replaces the eased scroll with the exact value that centers the selection. This frame is
        // still drawn with the offsets passed in, and the next smoothScroll eases from the new
        // value.
        this.scrollX = (GameScreen.screenWidth >> 1) - this.selScreenX;
        this.scrollY = (GameScreen.screenHeight >> 1) - this.selScreenY;
        g.drawRegion(PacketHandler.getMap().npcSprite, 0, 0, 8, 23, 0, playerX + offsetX, playerY + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        if(this.showSprites) {
            int buildingCount = PacketHandler.getHero().teamMembers.length;

            for(int idx = 0; idx < buildingCount; ++idx) {
                BuildingNode building;
                // A team member is drawn only when its note is set, is not the string in slot 131,
                // and equals this map's name. Its name goes 30 pixels above the point when it is
                // selected and 20 pixels otherwise.
                if((building = PacketHandler.getHero().teamMembers[idx]) != null && building.note != null && !building.note.equals(GameUtil.strings[131])
                        && PacketHandler.getMap().mapInfo.name.equals(building.note)) {
                    int x = this.toScreenX(building.sceneCol, building.sceneRow, scale);
                    int y = this.toScreenY(building.sceneCol, building.sceneRow, scale);
                    g.drawRegion(PacketHandler.getMap().npcSprite, 0, 0, 8, 23, 0, x + offsetX, y + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(255);
                    if(building.selected) {
                        g.drawString(building.userName, x + offsetX, y + offsetY - 30, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        g.drawString(building.userName, x + offsetX, y + offsetY - 20, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }

        // Actors with team 0 are treated as BuildingNode. Those whose side differs from the hero's
        // get a 3-pixel red (0xFF0000) circle with a short diagonal line.
        for(int idx = 0; idx < ActorManager.actors.size(); ++idx) {
            Actor actor;
            if((actor = (Actor)ActorManager.actors.elementAt(idx)).team == 0) {
                BuildingNode building = (BuildingNode)actor;
                int x = this.toScreenX(building.sceneCol, building.sceneRow, scale);
                int y = this.toScreenY(building.sceneCol, building.sceneRow, scale);
                if(building.side != PacketHandler.getHero().side) {
                    g.setColor(16711680);
                    g.drawLine(x + offsetX + 1, y + offsetY + 1, x + offsetX + 2, y + offsetY + 2);
                    g.drawArc(x + offsetX, y + offsetY, 3, 3, 0, 360);
                }
            }
        }
    }

    public final void render(Graphics g) {
        // Advances both animation counters once per frame. frame alternates 0, 1, and waveOffset
        // runs -6, -4, ..., 8 and then wraps to -8.
        this.waveOffset = (byte)(this.waveOffset + 2);
        if(this.waveOffset > 8) {
            this.waveOffset = -8;
        }

        ++this.frame;
        if(this.frame > 1) {
            this.frame = 0;
        }

        // Draws the frame with the map name as title and two localized softkey labels. The clip
        // below keeps the map image inside it, 13 pixels in from each side, starting 30 pixels
        // from the top.
        GameCanvas.drawFramedBox(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, PacketHandler.getMap().mapInfo.name, GameUtil.strings[124], GameUtil.strings[125]);
        if(this.interactive) {
            this.smoothScroll();
        }

        g.setClip(13, 30, GameScreen.screenWidth - 26, GameScreen.screenHeight - 65);
        g.drawImage(mapImage, this.scrollX, this.scrollY, Graphics.TOP | Graphics.LEFT);
        if(this.interactive) {
            this.drawNodes(g, 1, this.scrollX, this.scrollY);
            if(this.selected != null) {
                int selectorX = 0;
                int selectorY = 0;
                // The selector's vertical offset depends on the node's flag, so it sits above the
                // icon or sprite of each kind: 22 pixels up for flag 0, 35 for flag 1, 43 for the
                // player, and on the point for flag 2.
                if(this.selected.flag == 0) {
                    selectorX = this.selScreenX + this.scrollX + 2;
                    selectorY = this.selScreenY + this.scrollY - 22;
                } else if(this.selected.flag == 1) {
                    selectorX = this.selScreenX + this.scrollX - 1;
                    selectorY = this.selScreenY + this.scrollY - 35;
                } else if(this.selected.flag == 2) {
                    selectorX = this.selScreenX + this.scrollX;
                    selectorY = this.selScreenY + this.scrollY;
                } else if(this.selected.flag == -1) {
                    selectorX = this.selScreenX + this.scrollX;
                    selectorY = this.selScreenY + this.scrollY - 43;
                }

                this.drawSelector(g, selectorX, selectorY);
                // Moves the text left 4 pixels per frame. Once the text is past the left margin,
                // marqueeOffset grows by 4 each frame, and when it exceeds the text width the text
                // restarts at the right margin.
                if(this.marqueeScrolls) {
                    this.marqueeX -= 4;
                    if(this.marqueeX < this.marqueeMargin) {
                        this.marqueeOffset += 4;
                    }

                    if(this.marqueeOffset > GameScreen.font.stringWidth(this.marqueeText)) {
                        this.marqueeX = GameScreen.screenWidth - this.marqueeMargin;
                        this.marqueeOffset = 0;
                    }
                }

                g.setClip(this.marqueeMargin, GameScreen.screenHeight - 31, GameScreen.screenWidth - this.marqueeMargin * 2, 19);
                Painter.drawText(g, this.marqueeText, this.marqueeX, GameScreen.screenHeight - 31, 0, 16776960, Graphics.TOP | Graphics.LEFT);
                // Clip is reset to the full screen so the name label can be drawn above the map
                // area.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if(this.atCenter) {
                    Painter.drawText(g, this.selected.name, selectorX - (this.selWidth >> 1), selectorY - 30, 0, 16776960, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        g.setClip(13, 30, GameScreen.screenWidth - 26, GameScreen.screenHeight - 65);
        // Input is handled only when no other screen is open on the canvas. Keys are reset at the
        // end of every handled frame, so a held key acts once.
        if(PacketHandler.getCanvas().screen == null) {
            byte direction;
            if((direction = findPressedKey(keyCodes, (byte)10)) != -1 && this.selected != null) {
                this.selectNode(direction);
                PacketHandler.getCanvas().resetKeys();
            } else if(PacketHandler.getCanvas().isActionPressed(GameScreen.SOFT_RIGHT)) {
                PacketHandler.getCanvas().loadXmlScreen("/xml/scenePop.xml");
                PacketHandler.getCanvas().resetKeys();
            } else if(PacketHandler.getCanvas().isActionPressed(GameScreen.SOFT_LEFT)) {
                if(this.interactive) {
                    // Leaving uses state 6 if confirmExit was set and clears the flag, or state 4
                    // otherwise. A non-interactive view sets gameState to 6 directly. In both
                    // cases clearScene then frees the image and the tiles.
                    if(this.confirmExit) {
                        PacketHandler.getCanvas().changeState((byte)6);
                        this.confirmExit = false;
                    } else {
                        PacketHandler.getCanvas().changeState((byte)4);
                    }
                } else {
                    GameCanvas.gameState = 6;
                }

                PacketHandler.getCanvas().resetKeys();
                this.clearScene();
            } else if(PacketHandler.getCanvas().isActionPressed(GameScreen.ACTION_FIRE)) {
                // Fire opens a confirmation dialog whose text is the localized string in slot 132
                // followed by the selected name; the canvas is paused while it is shown.
                String xml = Painter.replace(GameUtil.readEncodedText("/xml/sceneToPop.xml"), "{text}", new StringBuffer().append(GameUtil.strings[132]).append(this.selected.name).toString());
                Form2 form = new Form2(PacketHandler.getCanvas(), PacketHandler.getCanvas());

                try {
                    form.load(Painter.openStream(xml), "form");
                    PacketHandler.getCanvas().handle(form);
                    PacketHandler.getCanvas().setPaused(true);
                    PacketHandler.getCanvas().resetKeys();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            PacketHandler.getCanvas().resetKeys();
        }
    }

    private void drawSelector(Graphics g, int x, int y) {
        // Positive offsets are negated, so the bounce runs 8, 6, 4, 2, 0 pixels up and back down
        // again across the 9-frame wave, and the arrow never drops below its base.
        int bounce = this.waveOffset;
        if(this.waveOffset > 0) {
            bounce = this.waveOffset * -1;
        }

        // On frame 0 the 8 by 21 arrow cell is drawn twice, side by side, with transform 0 and
        // then 1. On frame 1 the cell at x 8 is drawn once, 5 pixels left of x.
        if(this.frame == 0) {
            Painter.arrows.draw(g, 0, 0, 8, 21, 0, x - 8, y + bounce, Graphics.TOP | Graphics.LEFT);
            Painter.arrows.draw(g, 0, 0, 8, 21, 1, x, y + bounce, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if(this.frame == 1) {
            Painter.arrows.draw(g, 8, 0, 8, 21, 0, x - 5, y + bounce, Graphics.TOP | Graphics.LEFT);
        }

    }

    // Eases the view toward the selection using the average of the last few offsets.
    private void smoothScroll() {
        this.atCenter = false;
        // The target offset is the selection position minus half the screen; the scroll needed to
        // center it is the negation of that value.
        int offsetX = this.selScreenX - (GameScreen.screenWidth >> 1);
        int offsetY = this.selScreenY - (GameScreen.screenHeight >> 1);
        int last = this.trail.length - 1;

        // Shifts the four entries one step toward index 0, which drops the oldest, and stores the
        // newest target at the end.
        for(int idx = 0; idx < last; ++idx) {
            this.trail[idx][0] = this.trail[idx + 1][0];
            this.trail[idx][1] = this.trail[idx + 1][1];
        }

        this.trail[last][0] = offsetX;
        this.trail[last][1] = offsetY;
        int sumX = 0;
        int sumY = 0;

        for(int idx = 0; idx <= last; ++idx) {
            sumX += this.trail[idx][0];
            sumY += this.trail[idx][1];
        }

        int averageX = sumX / (last + 1);
        int averageY = sumY / (last + 1);
        // Moves halfway toward the averaged target each frame. Starting at 0 with a steady target
        // of 40, the scroll goes -20, -30, -35 and so on, because (-40 + 0) >> 1 = -20.
        this.scrollX = -averageX + this.scrollX >> 1;
        this.scrollY = -averageY + this.scrollY >> 1;
        // Counts as settled once the averaged X equals the newest target, meaning the whole trail
        // holds the same X.
        if(averageX == offsetX) {
            this.atCenter = true;
        }

    }

    public final void loadScene(byte[] data) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // The data is two shorts, cols then rows, followed by cols times rows bytes in
            // column-major order. If reading stops early, the rest of the grid stays 0 and is
            // drawn with color index 0.
            this.cols = stream.readShort();
            this.rows = stream.readShort();
            this.originX = this.tileWidth * this.rows >> 1;
            tiles = new byte[this.cols][this.rows];
            new StringBuffer().append("sceneCols=").append(this.cols).append("sceneRows=").append(this.rows).toString();

            for(int col = 0; col < this.cols; ++col) {
                for(int row = 0; row < this.rows; ++row) {
                    tiles[col][row] = stream.readByte();
                }
            }

            stream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // The image is built and centered after reading. A 50 by 50 scene gives a 100 by 100
        // image, which on a 240 by 320 screen starts at (70, 110). State 7 is then set on the
        // canvas.
        this.mapImage = this.buildMapImage(this.scale, false);
        this.scrollX = GameScreen.screenWidth - this.mapImage.getWidth() >> 1;
        this.scrollY = GameScreen.screenHeight - this.mapImage.getHeight() >> 1;
        PacketHandler.getCanvas().changeState((byte)7);
    }

    private void loadPalette() {
        try {
            // The file is a short count followed by that many UTF strings. The first two
            // characters of each are dropped and the rest is parsed as hexadecimal, so "0xff8800"
            // would give 0xFF8800. Any failure prints a trace and leaves palette unset.
            InputStream input = Painter.openResource("/elemColor.dat");
            DataInputStream stream;
            short count = (stream = new DataInputStream(input)).readShort();
            this.elemColors = new int[count];

            for(int idx = 0; idx < count; ++idx) {
                String entry;
                String hex = (entry = stream.readUTF()).substring(2, entry.length());
                this.elemColors[idx] = Integer.parseInt(hex, 16);
            }

            stream.close();
            this.palette = this.uniqueColors(this.elemColors);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps the first occurrence of each value in input order. Each new value grows the array by
     * one copy, so the cost is quadratic in the table size.
     */
    private int[] uniqueColors(int[] colors) {
        int[] result = new int[0];

        for(int idx = 0; idx < colors.length; ++idx) {
            boolean isNew = true;

            for(int other = 0; other < result.length; ++other) {
                if(colors[idx] == result[other]) {
                    isNew = false;
                }
            }

            if(isNew) {
                result = appendInt(result, colors[idx]);
            }
        }

        return result;
    }

    private static int[] appendInt(int[] source, int value) {
        int[] result = new int[source.length + 1];
        System.arraycopy(source, 0, result, 0, source.length);
        result[source.length] = value;
        return result;
    }

    /**
     * Masking with 255 reads the signed tile byte as 0 to 255, so a stored -1 looks up index 255.
     */
    private int cellColor(int col, int row) {
        int index = 255 & tiles[col][row];
        return this.elemColors[index];
    }

    /**
     * Projects a cell diagonally. With tileWidth 2 and scale 1 this is col - row + originX, so
     * with 50 rows, cell (10, 20) maps to X = -10 + 50 = 40.
     */
    private int toScreenX(int col, int row, int scale) {
        return (this.tileWidth * scale * (col - row) >> 1) + this.originX * scale;
    }

    /**
     * With tileHeight 1 this is (col + row) >> 1, and the second term is 0. Cell (10, 20) maps to
     * Y = 15.
     */
    private int toScreenY(int col, int row, int scale) {
        return (this.tileHeight * (col + row) >> 1) * scale + (this.tileHeight >> 1) * scale;
    }

    /**
     * Drops the image and the shared tile grid when the view is left. Rendering or loading must
     * call loadScene again before they are used.
     */
    private void clearScene() {
        this.mapImage = null;
        tiles = null;
    }

    private Image buildMapImage(int scale, boolean grid) {
        // For the diagonal layout, width and height both equal (cols + rows) times scale at the
        // default sizes. With grid set, the image is one tileHeight square per cell instead.
        int width = (this.tileWidth / 2 * this.cols + this.tileWidth / 2 * this.rows) * scale;
        if(grid) {
            width = this.cols * this.tileHeight * scale;
        }

        int height = (this.tileHeight * this.cols + this.tileHeight * this.rows) * scale;
        if(grid) {
            height = this.rows * this.tileHeight * scale;
        }

        // Starts from a black fill, so any area that no cell covers stays black.
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        this.drawTiles(g, 0, 0, this.cols, this.rows, this.scale, false);
        return image;
    }

    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, int scale, boolean grid) {
        // The range is clamped to the loaded grid, so callers may pass bounds that run off its
        // edges.
        if(startCol < 0) {
            startCol = 0;
        }

        if(startRow < 0) {
            startRow = 0;
        }

        if(endCol > this.cols) {
            endCol = this.cols;
        }

        if(endRow > this.rows) {
            endRow = this.rows;
        }

        for(int col = startCol; col < endCol; ++col) {
            for(int row = startRow; row < endRow; ++row) {
                int color = this.cellColor(col, row);
                int x = this.toScreenX(col, row, scale);
                int y = this.toScreenY(col, row, scale);
                g.setColor(color);
                if(grid) {
                    g.fillRect(col * this.tileHeight * scale, row * this.tileHeight * scale, this.tileHeight * scale, this.tileHeight * scale);
                } else {
                    // Each cell is a rectangle centered on its projected point; at scale 1 that is
                    // 2 by 1 pixels starting one pixel left of X.
                    g.fillRect(x - this.tileWidth * scale / 2, y - this.tileHeight * scale / 2, this.tileWidth * scale, this.tileHeight * scale);
                }
            }
        }

    }

	/**
	 * Handles touch/click input on the map screen.
	 * Routes to button actions (back, exit, node selection).
	 */
	public final void handleClick(int xPos, int yPos) {
		int buttonBottom = GameScreen.screenHeight - 12;
		int buttonTop = GameScreen.screenHeight - 30;
		int exitRight = GameScreen.screenWidth - 12;
		int exitLeft = GameScreen.screenWidth - 52;
		int backLeft = 12;
		int backRight = 52;

		// The exit area spans 52 to 12 pixels from the right and 30 to 12 pixels from the bottom,
		// with the edges excluded. It leaves the view like the left softkey does, or closes an
		// open form by passing null.
		if(xPos > exitLeft && yPos > buttonTop && xPos < exitRight && yPos < buttonBottom) {
			if(PacketHandler.getCanvas().screen == null) {
				if(this.interactive) {
					if(this.confirmExit) {
						PacketHandler.getCanvas().changeState((byte)6);
						this.confirmExit = false;
					} else {
						PacketHandler.getCanvas().changeState((byte)4);
					}
				} else {
					GameCanvas.gameState = 6;
				}

				this.clearScene();
				PacketHandler.getCanvas().resetKeys();
				PacketHandler.getCanvas().setPaused(true);
			} else {
				PacketHandler.getCanvas().handle((Form2)null);
			}
		} else if(xPos > backLeft && yPos > buttonTop && xPos < backRight && yPos < buttonBottom) {
			PacketHandler.getCanvas().loadXmlScreen("/xml/scenePop.xml");
			PacketHandler.getCanvas().resetKeys();
		} else {
			this.selectAt(xPos, yPos);
			// A tap that selects the node that was already selected opens the confirmation dialog.
			// A tap on empty space also keeps the index the same, so it opens the dialog too.
			if(this.prevIndex == this.selIndex) {
				String xml = Painter.replace(GameUtil.readEncodedText("/xml/sceneToPop.xml"), "{text}", new StringBuffer().append(GameUtil.strings[132]).append(this.selected.name).toString());
				Form2 form = new Form2(PacketHandler.getCanvas(), PacketHandler.getCanvas());

				try {
					form.load(Painter.openStream(xml), "form");
					PacketHandler.getCanvas().handle(form);
					PacketHandler.getCanvas().setPaused(true);
					PacketHandler.getCanvas().resetKeys();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			PacketHandler.getCanvas().resetKeys();
		}
	}

    /**
     * Updates the selection the same way selectNode does, but picks the node by touch position.
     */
    private void selectAt(int x, int y) {
        this.selIndex = this.findNodeAt(x, y);
        this.selected = (Door)this.nodes.elementAt(this.selIndex);
        this.selScreenX = this.toScreenX(this.selected.col, this.selected.row, 1);
        this.selScreenY = this.toScreenY(this.selected.col, this.selected.row, 1);
        this.selWidth = GameScreen.font.stringWidth(this.selected.name);
    }

    // Converts the touch point to map coordinates and returns the node within 6 pixels of it,
    // or the current selection if none is hit.
    private int findNodeAt(int x, int y) {
        Math.abs(this.scrollX);
        Math.abs(this.scrollY);
        // The previous index is saved before the search, so handleClick can compare the old and
        // new selection.
        this.prevIndex = this.selIndex;
        int result = this.selIndex;
        int selectedX = this.toScreenX(this.selected.col, this.selected.row, 1);
        int selectedY = this.toScreenY(this.selected.col, this.selected.row, 1);
        int shownX = selectedX + this.scrollX;
        int shownY = selectedY + this.scrollY;
        int deltaX = x - shownX;
        int deltaY = y - shownY;
        // Removes the scroll offset: mapX equals x - scrollX, which puts the touch point in the
        // same map-image pixels that toScreenX returns.
        int mapX = selectedX + deltaX;
        int mapY = selectedY + deltaY;
        this.toggle = !this.toggle;
        int count = this.nodes.size();

        for(int idx = 0; idx < count; ++idx) {
            Door node = (Door)this.nodes.elementAt(idx);
            int nodeX = this.toScreenX(node.col, node.row, 1);
            int nodeY = this.toScreenY(node.col, node.row, 1);
            // The hit box is 13 by 13 pixels around each node. The first match in list order wins,
            // so the player node at index 0 wins over any node overlapping it.
            if(mapX >= nodeX - 6 && mapX <= nodeX + 6 && mapY >= nodeY - 6 && mapY <= nodeY + 6) {
                return idx;
            }
        }

        return result;
    }
}
