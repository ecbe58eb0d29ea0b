/*
 * Decodes messages from the game server and applies them to the shared canvas, hero and map
 * objects. processPackets takes each queued byte array from the socket client in arrival order and
 * reads a four-byte id from it. It routes the message on the id's top byte to one handler per
 * group, and that handler switches on the full id and reads the fields in the order they were
 * written. Handlers reach the canvas, hero and map only through the slots array, so setSlot must
 * fill indexes 0, 1 and 2 and connect must create the client before messages are processed.
 * Outgoing bytes go through send, which drops them while there is no open client.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PacketHandler {
	/**
	 * Socket connection created by connect. send and processPackets both read it and are not
	 * usable until it is set.
	 */
	public static SocketClient client;
	/**
	 * Holds three shared objects, read back by index: 0 is the canvas, 1 the hero and 2 the map.
	 * Storing them as Object lets one setter fill every slot, but each getter casts, so a value of
	 * the wrong type fails at the first read with ClassCastException.
	 */
	public static Object[] slots = new Object[3];

	/**
	 * Each call builds a new SocketClient, stores it in client in place of any earlier one and
	 * gives it only the address. Any connecting is left to SocketClient.
	 */
	public static void connect(String address) {
		client = new SocketClient();
		client.setAddress(address);
	}

	/**
	 * Only indexes 0 to 2 are valid; any other index throws ArrayIndexOutOfBoundsException. The
	 * value's type must match the cast in the getter for that index.
	 */
	public static void setSlot(Object value, byte index) {
		slots[index] = value;
	}

	/**
	 * Returns null until slot 0 has been filled. Nearly every handler below calls this and
	 * dereferences the result, so slot 0 must be set before packets are processed.
	 */
	public static GameCanvas getCanvas() {
		return (GameCanvas) slots[0];
	}

	/**
	 * Reads the same slot as getCanvas and therefore returns the same object.
	 */
	public static GameCanvas getUi() {
		return (GameCanvas) slots[0];
	}

	/**
	 * Slot 1 must already hold the hero. Most actor, skill and team handlers dereference this
	 * result.
	 */
	public static Hero getHero() {
		return (Hero) slots[1];
	}

	/**
	 * Slot 2 must already hold the map. The world handlers dereference it for every map message.
	 */
	public static GameMap getMap() {
		return (GameMap) slots[2];
	}

	/**
	 * While client is null or closed, the bytes are dropped without any error or queueing, so a
	 * caller cannot tell whether the message went out.
	 */
	public static void send(byte[] bytes) {
		if (client != null && !client.isClosed())
			client.send(bytes);
	}

	/**
	 * Call this repeatedly from the game loop; one call empties the whole queue. An IOException
	 * thrown by any handler leaves this method at once, and any messages still queued wait for the
	 * next call.
	 */
	public static void processPackets() throws IOException {
		if (client.isConnected()) {
			// The size is checked again on every pass, so messages queued while this loop runs are
			// also handled in this call.
			while (client.receivedMessages.size() > 0) {
				byte[] bytes = (byte[]) client.receivedMessages.elementAt(0);
				// The message is removed before it is decoded. A message whose handler throws is
				// therefore gone and cannot block the rest of the queue.
				client.receivedMessages.removeElementAt(0);
				DataReader reader = new DataReader(bytes);
				// The id is the first int of each message, and every handler reads its own fields
				// after it.
				int packetId = reader.readInt();
				// the top byte of the command id selects its handler
				switch (packetId >> 24) {
					// Worked example: 16781315 is 0x01001003, and shifting it right by 24 leaves
					// 1, so it goes to handleUiPacket.
					case 1:
						handleUiPacket(packetId, reader);
						break;
					case 2:
						handleWorldPacket(packetId, reader);
						break;
					// Groups 3, 4 and 12 share the actor handler, which switches on full ids such
					// as 50335744 (0x03001000), 67112960 (0x04001000) and 201330688 (0x0C001000).
					case 3:
					case 4:
					case 0x0C:
						handleActorPacket(packetId, reader);
						break;
					case 5:
						handleCombatPacket(packetId, reader);
						break;
					case 6:
						handleBagPacket(packetId, reader);
						break;
					case 7:
						handleItemPacket(packetId, reader);
						break;
					case 8:
						handleSkillPacket(packetId, reader);
						break;
					case 9:
						handleFlagPacket(packetId, reader);
						break;
					case 10:
						handleTeamPacket(packetId, reader);
						break;
					case 11:
						handleTaskPacket(packetId, reader);
						break;
					// These groups are recognised but nothing is read from them. The reader is
					// still finished below like every other message.
					case 13:
					case 15:
					case 17:
					case 0x15:
					case 32:
					case 0x25:
					case 0x26:
					case 0x28:
						break;
					case 18:
						handleChatPacket(packetId, reader);
						break;
					case 22:
						handleMailPacket(packetId, reader);
						break;
					case 23:
						handleStatePacket(packetId, reader);
						break;
					case 28:
						handleStatusPacket(packetId, reader);
						break;
					case 29:
						handleReminderPacket(packetId, reader);
						break;
					case 44:
						handleWarpPacket(packetId, reader);
						break;
					default:
						// unregistered command; the message is built but not shown
						new StringBuffer().append("\u6b64\u547d\u4ee4\u672a\u6ce8\u518c").append(packetId).toString();
						break;
				}
				// Runs after every group, including the ones that are only ignored, so every
				// decoded message ends with the same call on its reader.
				reader.finish();
			}
		}
	}

	/**
	 * Each id reads its own field layout. An id with no case reads nothing more, and the reader is
	 * still finished at the end.
	 */
	private static void handleUiPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 16781315: {
				// The type byte comes before the text on the wire, so the two reads must stay in
				// this order. The canvas is paused after the log entry is added.
				byte type = reader.readByte();
				GameCanvas.addLogEntry(reader.readString(), type);
				getCanvas().setPaused(true);
				break;
			}
			case 16781316: {
				// Everything after the id is handed to the canvas as one stream. No other field
				// may be read before this call.
				getCanvas().displayStream(new ByteArrayInputStream(reader.readRemaining()));
				break;
			}
			case 16781318: {
				byte target = reader.readByte();
				String propType = reader.readString();
				String name = reader.readString();
				getCanvas().updateWidget(target, propType, name);
				break;
			}
			case 16781319: {
				// Role list: the sub-state is switched first, then one count byte is read and
				// followed by that many role records.
				GameCanvas.setSubState((byte) 1);
				getCanvas().roleCount = reader.readByte();
				if (getCanvas().roleCount > 0) {
					getCanvas().roleIds = new byte[getCanvas().roleCount];

					for (byte i = 0; i < getCanvas().roleCount; i += 1) {
						getCanvas().roleIds[i] = -1;
					}

					// The three per-role tables are always created with room for four roles, while
					// roleIds is sized to the count. roleCount indexes all four arrays in the loop
					// below, so it must not exceed four.
					getCanvas().itemCodes = new short[4];
					getCanvas().formTable = new String[4][6];
					getCanvas().roleSpecs = new String[4];
				}
				// Each role record is a byte id, a short item code, formTable[i].length strings
				// (six, from the allocation above) and then one spec string. Changing the six
				// changes how many strings each record consumes.
				for (byte i = 0; i < getCanvas().roleCount; i += 1) {
					getCanvas().roleIds[i] = reader.readByte();
					getCanvas().itemCodes[i] = reader.readShort();
					for (byte j = 0; j < getCanvas().formTable[i].length; j += 1) {
						getCanvas().formTable[i][j] = reader.readString();
					}
					getCanvas().roleSpecs[i] = reader.readString();
				}
				// With zero roles the arrays are cleared, so no lists from an earlier message are
				// left behind. Code that reads them must then handle null.
				if (getCanvas().roleCount == 0) {
					getCanvas().roleIds = null;
					getCanvas().itemCodes = null;
					getCanvas().formTable = null;
					getCanvas().roleSpecs = null;
				}
				// State 11 is entered and any selection is cleared only after the list is
				// complete, whether it is empty or not.
				getCanvas().changeState((byte) 11);
				getCanvas().deselectAll();
				break;
			}
			case 16781324: {
				// The leading string is read only to move past it. The form markup is the
				// remainder of the message.
				reader.readString();
				GameCanvas.activeForm = getCanvas().parseForm(new ByteArrayInputStream(reader.readRemaining()));
				break;
			}
			case 16781326: {
				// Fills a numbered child of the active screen. For example, index 2 looks up the
				// child named "2", copies the parsed content into it, marks it loaded and selects
				// that label.
				Form2 form = getCanvas().getActiveScreen();
				if (form != null) {
					byte index = reader.readByte();
					// The check lets the index be equal to childCount. When there is no active
					// screen or the index is larger, the markup string stays unread and only the
					// pause below happens.
					if (form.childCount >= index) {
						// This payload arrives as a string and is turned back into UTF-8 bytes so
						// it can go through the same stream parser as the other form messages.
						Form2 content = getCanvas().parseForm(new ByteArrayInputStream(reader.readString().getBytes("utf-8")));
						form.findNumberedChild(new StringBuffer().append("").append(index).toString()).copyFrom(content);
						form.findNumberedChild(new StringBuffer().append("").append(index).toString()).loaded = true;
						form.selectLabel(new StringBuffer().append("").append(index).toString());
					}
				}
				// Runs whether or not a child was filled.
				getCanvas().setPaused(true);
				break;
			}
			case 16781328: {
				String msg = reader.readString();
				// The keyword chooses one of four screens. Any other keyword does nothing.
				if ("maiMenu".equals(msg))
					getCanvas().handle(GameCanvas.activeForm);
				else if ("task".equals(msg))
					getCanvas().handleCommand(new StringBuffer("pop:/xml/task.xml"));
				else if ("bag".equals(msg))
					BagManager.renderBag();
				else if ("chat".equals(msg))
					getCanvas().showInputForm((byte) -1, false);
				break;
			}
			case 16781344: {
				GameCanvas.account = reader.readString();
				System.out.println(new StringBuffer().append("userNameInstance:").append(GameCanvas.account).toString());
				break;
			}
			case 16781360: {
				// The palette string is applied to the hero. lastRole is reset to -1 before the
				// follow-up request goes out.
				getHero().applyPalette(reader.readString());
				getCanvas().lastRole = -1;
				// Sends reply id 16777219 (0x01000003, group 1) with a null body straight away.
				getCanvas().sendPacket(16777219, null);
				break;
			}
			case 16781376: {
				// Both stored records are deleted. This message carries no fields.
				GameUtil.deleteRecord(GameCanvas.textRecordName);
				GameUtil.deleteRecord(GameCanvas.serverSeed);
				break;
			}
		}
		// Every UI message ends with this call, whichever case ran.
		reader.finish();
	}

	/**
	 * Map and scene messages. Most cases read a length before raw bytes, so each field's width has
	 * to match the sender's exactly.
	 */
	private static void handleWorldPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			// Map change: the painter, the actors and the block window are cleared before any
			// field is read, so nothing from the previous map is drawn while the new one loads.
			case 33558529: {
				Painter.reset();
				ActorManager.clear();
				getMap().blockWindow.reset();
				// Window setup runs only once; on later map changes only reset runs. The
				// pending-tile queue is emptied only on that first initialisation.
				if (!getMap().blockWindow.initialized) {
					getMap().blockWindow.init();
					getMap().blockWindow.initialized = true;
					getMap().blockWindow.pendingTiles.removeAllElements();
				}
				getCanvas().deselectAll();
				getMap().clearTransient();
				getCanvas().releaseMap();
				// The map stays marked not loaded until the layer message (33558530) sets loaded
				// back to true.
				getMap().loaded = false;
				getMap().sceneReady = false;
				getMap().blockWindow.dirty = true;
				getMap().mapInfo.id = reader.readString();
				getMap().mapInfo.name = reader.readString();
				// A name wider than the mini map turns on scrolling, starting at the mini map's x
				// with offset 0. A name that fits turns scrolling off.
				if (GameScreen.font.stringWidth(getMap().mapInfo.name) > GameMap.miniMapWidth) {
					getCanvas().nameScrolling = true;
					getCanvas().nameScrollX = getMap().miniMapX;
					getCanvas().nameScrollOffset = 0;
				} else {
					getCanvas().nameScrolling = false;
				}
				// This string is read only to advance to the position fields.
				reader.readString();
				// The chained assignment gives the position and the anchor the same value, so the
				// hero starts on the map without any offset from the anchor.
				getHero().x = getHero().anchorX = reader.readInt();
				getHero().y = getHero().anchorY = reader.readInt();
				MapState.mapType = reader.readByte();
				// The map data is an int length followed by that many single bytes. Weather type
				// and level follow the data, before it is loaded.
				byte[] mapData = new byte[reader.readInt()];
				for (int i = 0; i < mapData.length; i += 1) {
					mapData[i] = reader.readByte();
				}
				MapConfig.weatherType = reader.readByte();
				MapConfig.weatherLevel = reader.readByte();
				getMap().mapInfo.load(null, mapData);
				getCanvas().changeState((byte) 3);
				break;
			}
			// Layer data for the current map: an id, a short version, then int-length bytes.
			// loaded turns true only after loadLayer returns.
			case 33558530: {
				getMap().mapInfo.id = reader.readString();
				getMap().mapInfo.version = reader.readShort();
				byte[] mapData = new byte[reader.readInt()];
				for (int i = 0; i < mapData.length; i += 1) {
					mapData[i] = reader.readByte();
				}
				getMap().mapInfo.loadLayer(null, mapData);
				getMap().loaded = true;
				break;
			}
			case 33558531: {
				MapState.mapType = reader.readByte();
				break;
			}
			case 33558532: {
				// World map picture as int-length bytes. Once loaded, the canvas switches to state
				// 6.
				byte[] worldPicture = reader.readBytes(reader.readInt());
				getCanvas().worldMap.load(worldPicture, null);
				getCanvas().changeState((byte) 6);
				break;
			}
			case 33558533: {
				String stageId = reader.readString();
				byte[] levelData = reader.readBytes(reader.readInt());
				// The stage bytes are stored as a record and loaded into the map view. Nodes from
				// the current map are attached only when the stage id equals the loaded map's id,
				// and state 7 is entered in both cases.
				getCanvas().addRecord(getCanvas().makeRecord(stageId, levelData));
				getCanvas().mapView.loadScene(levelData);
				if (stageId.equals(getMap().mapInfo.id))
					getCanvas().mapView.setNodes(getMap().mapInfo.doors, getMap().mapInfo.taskNpcs, getMap().mapInfo.otherNpcs);
				getCanvas().changeState((byte) 7);
				break;
			}
			case 33558534: {
				reader.readString();
				byte[] imageBytes = new byte[reader.readInt()];
				for (int i = 0; i < imageBytes.length; i += 1) {
					imageBytes[i] = reader.readByte();
				}
				// An empty image leaves the previous mini map image and centre as they were.
				if (imageBytes.length > 0) {
					getMap().miniMapImage = Image.createImage(imageBytes, 0, imageBytes.length);
					getMap().miniMapImage.getWidth();
					getMap().miniMapImage.getHeight();
					getMap().updateMiniMapCenter();
				}
				break;
			}
			case 33558535: {
				// The hero's move queue is replaced by the named waypoints; a count of zero just
				// empties it.
				getHero().moveQueue.removeAllElements();
				int n = reader.readByte();
				for (int i = 0; i < n; i += 1) {
					getHero().addWaypoint(reader.readString());
				}
				break;
			}
			case 33558536: {
				// All NPC lists are cleared before reading. The count is read before the map id is
				// compared, so on a mismatch the lists stay empty and none of the entries are
				// read.
				getMap().mapInfo.clearNpcs();
				String mapId = reader.readString();
				int n = reader.readInt();
				if (mapId.equals(getMap().mapInfo.id)) {
					for (int i = 0; i < n; i += 1) {
						String id = reader.readString();
						short x = reader.readShort();
						short y = reader.readShort();
						byte type = reader.readByte();
						byte value = reader.readByte();
						Door door = new Door(id, x, y, type, value);
						// Type 0 entries become map doors, type 1 task NPCs and type 2 other NPCs.
						// Any other type is read but not kept.
						if (type == 0) {
							// The screen position is halved after conversion. For example, a
							// screen x of 300 is stored as pixelX 150.
							door.pixelX = (short) getMap().toScreenX(door.col, door.row, 1);
							door.pixelY = (short) getMap().toScreenY(door.col, door.row, 1);
							door.pixelX /= 2;
							door.pixelY /= 2;
							getMap().mapInfo.doors.addElement(door);
							// Example with blocks 20 wide and 20 high and blockColumns 5: x=45,
							// y=30 gives blockX 2 and blockY 1, so block = 2*5+1 = 11, which is
							// then looked up in the loaded window.
							int blockX = x / getMap().mapInfo.blockWidth;
							int blockY = y / getMap().mapInfo.blockHeight;
							int block = blockX * getMap().mapInfo.blockColumns + blockY;
							byte slot = (byte) getMap().blockWindow.lookup((short) block);
							// A slot of -1 means the block is not in the loaded window. The door
							// stays in the doors list but gets no actor or effect.
							if (slot != -1) {
								int inBlockX = x % getMap().mapInfo.blockWidth;
								int inBlockY = y % getMap().mapInfo.blockHeight;
								// The window is three blocks high; slot/3 picks the column and
								// slot%3 the row. For slot 4 with the same 20-unit blocks and
								// x=45, y=30: windowX = 1*20+5 = 25 and windowY = 1*20+10 = 30.
								int windowX = slot / 3 * getMap().mapInfo.blockWidth + inBlockX;
								int windowY = slot % 3 * getMap().mapInfo.blockHeight + inBlockY;
								// Values 6, 2 and 5 become role-100 sprites. Each one is placed at
								// both the window cell and the scene pixel position, named after
								// the door, added to the actor list and its cell is marked. Any
								// other value becomes a door effect at the window cell.
								if (value == 6 || value == 2 || value == 5) {
									Sprite worker = new Sprite();
									worker.role = 100;
									worker.sceneCol = x;
									worker.sceneRow = y;
									worker.cellX = (short) windowX;
									worker.cellY = (short) windowY;
									worker.anchorX = getMap().cellToScreenX(worker.cellX, worker.cellY);
									worker.anchorY = getMap().cellToScreenY(worker.cellX, worker.cellY);
									worker.x = getMap().mapInfo.toPixelX(worker.sceneCol, worker.sceneRow);
									worker.y = getMap().mapInfo.toPixelY(worker.sceneCol, worker.sceneRow);
									worker.userName = door.name;
									worker.heightOffset = 90;
									worker.applyPalette("-1:613::");
									ActorManager.actors.addElement(worker);
									getMap().setMarked(worker.cellX, worker.cellY, true);
								} else {
									Door door2 = new Door(id, (short) windowX, (short) windowY, type, value);
									getMap().effects.addElement(door2);
								}
							}
						} else if (type == 1) {
							// Task NPCs are kept without a screen position. The task-marker
							// message below updates them by name.
							getMap().mapInfo.taskNpcs.addElement(door);
						} else if (type == 2) {
							getMap().mapInfo.otherNpcs.addElement(door);
						}
					}
				}
				new StringBuffer().append("vTaskNpc size()=").append(getMap().mapInfo.taskNpcs.size()).toString();
				new StringBuffer().append("vOtherNpc size()=").append(getMap().mapInfo.otherNpcs.size()).toString();
				break;
			}
			case 33558537: {
				// Task NPC update: a name, a short x, a short y and a value byte, all read before
				// the list is searched.
				String taskName = reader.readString();
				new StringBuffer().append("\u670d\u52a1\u5668\u53d1\u9001\u6765\u5f97\u7684\u4efb\u52a1\u540d\u79f0\uff1a").append(taskName).toString();
				taskName.equals("\u8428\u514b\u897f");
				short x = reader.readShort();
				short y = reader.readShort();
				byte value = reader.readByte();
				Door door3 = null;
				boolean found = false;
				// The search runs from the end of the list and stops at the first name match. When
				// an earlier entry has the same name, it is left alone.
				for (int i = getMap().mapInfo.taskNpcs.size() - 1; i >= 0; i -= 1) {
					door3 = (Door) getMap().mapInfo.taskNpcs.elementAt(i);
					if (door3.name.equals(taskName)) {
						found = true;
						// An entry whose type is 0 copies that 0 to the named actor's badge and is
						// removed from the list.
						if (door3.type == 0) {
							for (int j = ActorManager.actors.size() - 1; j >= 0; j -= 1) {
								Actor actor = (Actor) ActorManager.actors.elementAt(j);
								if (actor.userName.equals(taskName)) {
									((Sprite) actor).badge = door3.type;
									break;
								}
							}
							getMap().mapInfo.taskNpcs.removeElement(door3);
						} else {
							// Otherwise the entry moves to the new cell and takes the value as its
							// type. When the new type is 0, it is also removed after the badge is
							// updated.
							door3.col = x;
							door3.row = y;
							door3.type = value;
							for (int j = ActorManager.actors.size() - 1; j >= 0; j -= 1) {
								Actor actor = (Actor) ActorManager.actors.elementAt(j);
								if (actor.userName.equals(taskName)) {
									((Sprite) actor).badge = door3.type;
									break;
								}
							}
							if (door3.type == 0)
								getMap().mapInfo.taskNpcs.removeElement(door3);
						}
						break;
					}
				}
				// An unknown name is added as a new type-1 entry, and the first matching actor
				// from the end of the actor list gets its badge.
				if (!found) {
					door3 = new Door(taskName, x, y, (byte) 1, value);
					getMap().mapInfo.taskNpcs.addElement(door3);
					for (int j = ActorManager.actors.size() - 1; j >= 0; j -= 1) {
						Actor actor = (Actor) ActorManager.actors.elementAt(j);
						if (actor.userName.equals(taskName)) {
							((Sprite) actor).badge = door3.type;
							break;
						}
					}
				}
				break;
			}
			case 33558538: {
				// The leading string is read only to advance; the scene bytes follow as int-length
				// bytes.
				reader.readString();
				byte[] sceneBytes = reader.readBytes(reader.readInt());
				getMap().loadScene(null, sceneBytes);
				break;
			}
			case 33558539: {
				byte[] sceneBytes2 = reader.readBytes(reader.readInt());
				getMap().loadSceneExtra(null, sceneBytes2);
				break;
			}
			case 33558576: {
				// The length of the picture-id data is a short here, not an int as in the
				// neighbouring cases.
				byte[] pictureData = reader.readBytes(reader.readShort());
				getMap().loadPictureIds(null, pictureData);
				break;
			}
			case 33558577: {
				// Each image is a short id followed by short-length encoded bytes, and is added to
				// the map under that id in order.
				short imageCount = reader.readShort();
				new StringBuffer().append("\u670d\u52a1\u5668\u53d1\u9001\u8fc7\u6765\u7684\u56fe\u7247\u6570\u91cf\u662f\uff1a").append(imageCount).toString();
				for (int j = 0; j < imageCount; j += 1) {
					short imageId = reader.readShort();
					byte[] imageBytes = reader.readBytes(reader.readShort());
					// Image.createImage throws IllegalArgumentException for data it cannot decode.
					// That stops the loop, and the images after it in this message are not added.
					Image image = Image.createImage(imageBytes, 0, imageBytes.length);
					getMap().addImage(image, imageId);
				}
				break;
			}
		}
	}

	/**
	 * Hero and actor updates. Most cases look the actor up by a long id and leave the rest of the
	 * message unread when there is no such actor.
	 */
	private static void handleActorPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 50335744: {
				// The hero reads its own fields from the reader, then the canvas is paused.
				getHero().read(reader);
				getCanvas().setPaused(true);
				break;
			}
			case 50335745: {
				int x = reader.readInt();
				int y = reader.readInt();
				byte value = 0;
				// The mode byte is optional. A message that ends after the two ints makes readByte
				// throw, and the mode then defaults to 0.
				try {
					value = reader.readByte();
				} catch (Exception e) {
					value = 0;
				}
				// Mode 1 walks the hero to the cell. Any other mode places the hero there
				// directly, recentres the block window and clears the selection.
				if (value == 1) {
					getHero().moveTo(x, y);
				} else {
					getHero().x = getHero().anchorX = x;
					getHero().y = getHero().anchorY = y;
					getMap().blockWindow.recenter();
					getCanvas().deselectAll();
				}
				break;
			}
			case 50335746: {
				getHero().level = reader.readShort();
				getHero().progress = reader.readInt();
				getHero().progressMax = reader.readInt();
				Overlay.playEffect(getHero(), 0, true);
				break;
			}
			case 50335747: {
				getHero().hp = reader.readInt();
				getHero().maxHp = reader.readInt();
				break;
			}
			case 50335748: {
				getHero().progress = reader.readInt();
				break;
			}
			case 50335750: {
				getHero().mana = reader.readInt();
				break;
			}
			case 50335751: {
				getHero().maxMana = reader.readInt();
				break;
			}
			case 50335752: {
				// The six stats mix int and byte widths in a fixed order: int, byte, byte, int,
				// byte, byte.
				getHero().stats[0] = reader.readInt();
				getHero().stats[1] = reader.readByte();
				getHero().stats[2] = reader.readByte();
				getHero().stats[3] = reader.readInt();
				getHero().stats[4] = reader.readByte();
				getHero().stats[5] = reader.readByte();
				break;
			}
			case 50335753: {
				getHero().career = reader.readByte();
				break;
			}
			case 50335754: {
				// The path is an int count of short pairs, each stored as a two-element array. It
				// replaces the queue, and arrived is cleared so the hero starts following it.
				getHero().moveQueue.removeAllElements();
				int n = reader.readInt();
				for (int i = 0; i < n; i += 1) {
					short[] coord = new short[2];
					coord[0] = reader.readShort();
					coord[1] = reader.readShort();
					getHero().moveQueue.addElement(coord);
				}
				getHero().arrived = false;
				break;
			}
			case 50335757: {
				// Only the first three flags are kept.
				getHero().movementLocked = reader.readBoolean();
				getHero().interactBlocked = reader.readBoolean();
				getHero().restricted = reader.readBoolean();
				// The six further booleans are read so that all nine flags are used up from the
				// message.
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				break;
			}
			case 67112960: {
				// Spawn: the type byte picks what to build. Types 0 to 3 each read their own
				// fields, and other types read nothing more.
				byte type = reader.readByte();
				switch (type) {
					case 0: {
						BuildingNode npc = new BuildingNode();
						npc.readFrom(reader);
						// A unit spawned in state 1 is set to the last frame of its current
						// motion, so it appears at the end of that motion instead of replaying it.
						if (((Actor) npc).state == 1)
							npc.frameIndex = (byte) (ResourceTables.getMotions(npc.spriteSet)[ResourceTables.getSorts(npc.spriteSet)[npc.animation][npc.getSubFrame()]].length - 1);
						// When the spawned unit is already a team member, the new object replaces
						// the old team entry and keeps its selected flag.
						Unit member = getHero().findTeamMember(npc.id);
						if (member != null) {
							if (member.selected)
								npc.selected = true;
							getHero().removeTeamMember(npc.id);
							getHero().addTeamMember(npc);
						}
						break;
					}
					case 1: {
						// Types 1 to 3 are built and read here, and nothing else is done with them
						// in this method.
						Sprite worker = new Sprite();
						worker.readFrom(reader);
						break;
					}
					case 2: {
						Pet cover = new Pet();
						cover.read(reader);
						break;
					}
					case 3: {
						StatusIcon effect = new StatusIcon();
						effect.readFrom(reader);
						break;
					}
				}
				break;
			}
			case 67112961: {
				long id = reader.readLong();
				// Removal: for units, effects, the companion and the summon are removed first. An
				// actor in state 1 is also kept in the corpses list.
				Actor actor = ActorManager.findById(id);
				if (actor != null) {
					if (actor instanceof Unit) {
						((Unit) actor).clearEffects();
						if (((Unit) actor).companion != null)
							ActorManager.remove(((Unit) actor).companion);
						if (actor.summon != null)
							ActorManager.removeSummon(actor.summon.id);
					}
					if (actor.state == 1) {
						ActorManager.corpses.addElement(actor);
						ActorManager.remove(actor);
					} else {
						ActorManager.remove(actor);
					}
				}
				break;
			}
			case 67112962: {
				// Move: a live actor walks to the cell, and otherwise a team member with that id
				// is placed there.
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					// An actor on team 100 is not moved. The return skips the finish call at the
					// end of this method and leaves the coordinates unread.
					if (actor.team == 100) {
						return;
					}
					actor.moveTo(reader.readInt(), reader.readInt());
				} else {
					// When the id is not a live actor, the hero's team list is tried next, so team
					// members receive position updates too. Level and health below use the same
					// fallback.
					Unit entry = getHero().findTeamMember(id);
					if (entry != null) {
						entry.setPosition(reader.readInt(), reader.readInt(), false);
					}
				}
				break;
			}
			// Level change. Only a live actor gets the effect; a team-list entry just stores the
			// level.
			case 67112963: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.level = reader.readShort();
					Overlay.playEffect(actor, 0, true);
				} else {
					Unit entry = getHero().findTeamMember(id);
					if (entry != null) {
						entry.level = reader.readShort();
					}
				}
				break;
			}
			case 67112964: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.hp = reader.readInt();
					actor.maxHp = reader.readInt();
				} else {
					Unit entry = getHero().findTeamMember(id);
					if (entry != null) {
						entry.hp = reader.readInt();
						entry.maxHp = reader.readInt();
					}
				}
				break;
			}
			case 67112965: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				// The state byte is read even when the actor is missing, so it is used up either
				// way.
				byte n = reader.readByte();
				if (actor != null) {
					actor.setState(n);
				}
				break;
			}
			case 67112966: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				// For mana and most cases below, a missing actor leaves the value unread.
				if (actor != null) {
					actor.mana = reader.readInt();
				}
				break;
			}
			case 67112967: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.maxMana = reader.readInt();
				}
				break;
			}
			case 67112968: {
				long id = reader.readLong();
				Actor actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.role = reader.readByte();
				}
				break;
			}
			// Both ids carry a palette string and are handled the same way.
			case 67112970:
			case 67112971: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.applyPalette(reader.readString());
				}
				break;
			}
			case 67112972: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.title = reader.readString();
					// An empty string is stored as null. Title and guild name both use this rule.
					if ("".equals(actor.title))
						actor.title = null;
				}
				break;
			}
			case 67112973: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.guildName = reader.readString();
					if ("".equals(actor.guildName))
						actor.guildName = null;
				}
				break;
			}
			case 67112974: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					// Odd offsets are rounded toward negative infinity to an even number, and the
					// second offset is half the first. For example, 7 becomes 6 and 3, and -3
					// becomes -4 and -2.
					actor.stepOffsets[0] = reader.readByte();
					if (actor.stepOffsets[0] % 2 != 0)
						actor.stepOffsets[0] -= 1;
					actor.stepOffsets[1] = (byte) (actor.stepOffsets[0] >> 1);
					// The map is flagged for refresh only for actors on the hero's team whose two
					// offsets are both non-zero.
					if (actor.team == getHero().team && actor.stepOffsets[0] != 0 && actor.stepOffsets[1] != 0) {
						getMap().needsRefresh = true;
					}
				}
				break;
			}
			case 67112975: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					Overlay.playEffect(actor, reader.readShort(), true);
				}
				break;
			}
			case 67112977: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					byte count = reader.readByte();
					// Each buff is six values read in argument order; Java evaluates arguments
					// left to right, so this matches the order on the wire.
					for (int i = 0; i < count; i += 1) {
						actor.addBuff(reader.readByte(), reader.readShort(), reader.readByte(), reader.readShort(), reader.readShort(), reader.readShort());
					}
				}
				break;
			}
			case 67112978: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					// The role byte decides what follows. Role 1 carries health, mana and a state,
					// plus one more byte for team-1 actors; roles 3 and 4 carry only a gather
					// time.
					actor.role = reader.readByte();
					switch (actor.role) {
						case 1: {
							actor.hp = reader.readInt();
							actor.maxHp = reader.readInt();
							actor.mana = reader.readInt();
							actor.maxMana = reader.readInt();
							actor.setState(reader.readByte());
							if (actor.team == 1)
								((Sprite) actor).state = reader.readByte();
							break;
						}
						case 3: {
							((Sprite) actor).gatherTime = reader.readByte();
							break;
						}
						case 4: {
							((Sprite) actor).gatherTime = reader.readByte();
							break;
						}
					}
				}
				break;
			}
			case 67112979: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					byte count = reader.readByte();
					// The icon list is replaced completely, and a count of zero leaves an empty
					// array.
					actor.icons = new short[count];
					for (int i = 0; i < count; i += 1) {
						actor.icons[i] = reader.readShort();
					}
				}
				break;
			}
			case 67112980: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.tooltip = reader.readString();
					actor.descriptionColor = reader.readInt();
				}
				break;
			}
			case 201330688: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					((Sprite) actor).badge = reader.readByte();
				}
				break;
			}
			case 201330689: {
				short count = reader.readShort();
				byte[][] bytes = new byte[count][3];
				for (int i = 0; i < count; i += 1) {
					bytes[i][0] = reader.readByte();
					bytes[i][1] = reader.readByte();
					bytes[i][2] = reader.readByte();
				}
				break;
			}
			case 201330691: {
				long id = reader.readLong();
				byte n = reader.readByte();
				byte frame = reader.readByte();
				Unit actor = (Unit) ActorManager.findById(id);
				// The animation index must be less than the motion count. With four motions, n can
				// be 0 to 3; other values, and actors not on team 1, are ignored.
				if (actor != null && actor.team == 1 && n * 1 + 1 <= ResourceTables.getMotions(actor.spriteSet)[actor.lookVariant].length) {
					actor.animation = n;
					actor.frameIndex = frame;
				}
				break;
			}
			case 201330694: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					// Each of these messages builds a new link node, replacing any leader the
					// actor had before.
					actor.leader = new LinkNode(actor);
					actor.leader.setSeed(reader.readString());
				}
				break;
			}
			case 201330695: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.leader = new LinkNode(actor);
					actor.leader.readFrom(reader);
				}
				break;
			}
			case 201330696: {
				getHero().setState((byte) 0);
				break;
			}
			case 201330697: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.speechLines = null;
					actor.speechMode = 1;
					// The text is wrapped with the prefix added. The bubble height is the line
					// count times the line height, so 3 lines at 14 pixels give 42.
					actor.speechLines = MarkupNode.wrapText("*\u952e" + reader.readString(), Unit.bubbleWidth, GameScreen.font);
					actor.speechPinned = false;
					actor.speechTick = 0;
					// The style byte comes after the text and is read last.
					actor.bubbleX = (short) (actor.speechLines.length * GameScreen.lineHeight);
					actor.speechStyle = reader.readByte();
				}
				break;
			}
			case 201330698: {
				// The talk text is split on backticks and shown from the first part.
				getCanvas().talkLines = GameUtil.splitChars(reader.readString(), '`');
				getCanvas().talkIndex = 0;
				getCanvas().showNextTalk();
				break;
			}
			case 201330699: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.speechLines = null;
					actor.speechMode = reader.readByte();
					String text = reader.readString();
					// An empty text clears the bubble and unpins it. The break leaves the switch
					// early, without resetting the tick.
					if (text.equals("")) {
						actor.speechMode = 2;
						actor.speechPinned = false;
						break;
					}
					actor.speechLines = MarkupNode.wrapText(text, Unit.bubbleWidth, GameScreen.font);
					// Mode 0 pins the bubble, and any other mode lets it expire.
					if (actor.speechMode == 0) {
						actor.speechPinned = true;
					} else {
						actor.speechPinned = false;
					}
					actor.speechTick = 0;
					actor.bubbleX = (short) (actor.speechLines.length * GameScreen.lineHeight);
				}
				break;
			}
			case 251662336: {
				getHero().lastTimer = reader.readLong();
				break;
			}
			case 352325632: {
				// The hero gets a new leader link read from the message. The canvas then handles
				// null, effect 9 plays and the map is refreshed.
				getHero().leader = new LinkNode(getHero());
				getHero().leader.readFrom(reader);
				getCanvas().handle(null);
				Overlay.playEffect(getHero(), 9, true);
				getMap().needsRefresh = true;
				break;
			}
			case 352325633: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null && actor.leader != null) {
					actor.leader.layer = reader.readByte();
				}
				break;
			}
			case 536875008: {
				Pet cover = new Pet();
				cover.read(reader);
				break;
			}
			case 536875009: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					Overlay.playEffect(actor, 0, true);
				}
				break;
			}
			case 536875010: {
				// The companion reference on the linked actor is cleared before the pet is
				// removed.
				Pet cover = (Pet) ActorManager.findById(reader.readLong());
				if (cover != null) {
					cover.linkedActor.companion = null;
					ActorManager.remove(cover);
				}
				break;
			}
			case 536875011: {
				Pet cover = (Pet) ActorManager.findById(reader.readLong());
				if (cover != null) {
					// The pet is linked again to the actor it already references.
					cover.link(cover.linkedActor);
				}
				break;
			}
			case 536875012: {
				long id = reader.readLong();
				Actor entry = (Unit) ActorManager.findById(id);
				if (entry != null)
					entry.userName = reader.readString();
				break;
			}
			case 620822528: {
				byte type = reader.readByte();
				// Type 0 carries only an id. Type 1 also carries a leader id and a level byte. Any
				// other type reads nothing more.
				if (type == 0) {
					long id = reader.readLong();
					Summon summon = new Summon(id, type);
					summon.read(reader);
				} else if (type == 1) {
					long id = reader.readLong();
					long leaderId = reader.readLong();
					byte level = reader.readByte();
					Summon summon = new Summon(id, leaderId, type, level);
					summon.read(reader);
				}
				break;
			}
			case 620822529: {
				long id = reader.readLong();
				ActorManager.removeSummon(id);
				break;
			}
			case 620822530: {
				long id = reader.readLong();
				long leaderId = reader.readLong();
				int pos = reader.readInt();
				ActorManager.updateSummon(id, leaderId, pos);
				break;
			}
			case 620822531: {
				long id = reader.readLong();
				// Same layout as the type-1 summon above without the type byte. Left-to-right
				// evaluation reads the id, leader id and level in wire order.
				Summon summon = new Summon(id, reader.readLong(), (byte) 1, reader.readByte());
				summon.read(reader);
				break;
			}
		}
		reader.finish();
	}

	/**
	 * Combat feedback: popups, attacks and speed. Attack and hit messages can also change the
	 * hero's retry timer.
	 */
	private static void handleCombatPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 83890176: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				// A popup is a type byte and an int amount. The false here and the true in
				// 83890181 mark the two popup variants.
				if (actor != null)
					actor.addPopup(reader.readByte(), reader.readInt(), false);
				break;
			}
			case 83890177: {
				getHero().addPopup(reader.readByte(), reader.readInt(), false);
				// The log entry is added only once per pending notice, and only while a screen is
				// open; the flag is then cleared.
				if (getCanvas().screen != null && getCanvas().pendingNotice) {
					GameCanvas.addLogEntry(GameUtil.strings[78], 3);
					getCanvas().pendingNotice = false;
				}
				// Ends an action the hero was doing with state 12 and action type 1. The skill
				// group's 134221825 sets state 12 with action type 2, which this check does not
				// match.
				if (((Actor) getHero()).state == 12 && getHero().actionType == 1) {
					getHero().setState((byte) 0);
				}
				// Each hit sets the retry time to now plus the delay and marks the hero as waiting
				// for a path.
				getHero().retryAt = GameScreen.now + getHero().retryDelay;
				getHero().pathWaiting = true;
				break;
			}
			case 83890178: {
				Unit actor1 = (Unit) ActorManager.findById(reader.readLong());
				Unit actor2 = (Unit) ActorManager.findById(reader.readLong());
				if (actor1 != null && actor2 != null) {
					// When both actors exist, the attacker faces the target. A team-2 attacker is
					// also handled as a pet and linked to the target.
					actor1.faceTarget(actor2);
					if (actor1.team == 2) {
						((Pet) actor1).link(actor2);
					}
				}
				if (actor1 != null) {
					actor1.setAction((byte) 4);
				}
				// The attacker's action and the target's hit effect each need only their own actor
				// to exist.
				if (actor2 != null && actor2.showHit) {
					Overlay.playEffect(actor2, -1, true);
				}
				if (actor2 != null && actor2.team == 100) {
					// Selects the attacker automatically when the current focus cannot be selected
					// and the hero is not busy. The hero counts as not busy when it is not waiting
					// for a path, or when the focus is not role 1 and the hero is not in state 12.
					if (actor1 != null && (!getHero().pathWaiting || ActorManager.focus != null && ActorManager.focus.role != 1 && ((Actor) getHero()).state != 12) && !ActorManager.isSelectable(ActorManager.focus)) {
						ActorManager.select(actor1);
					}
					getHero().retryAt = GameScreen.now + getHero().retryDelay;
					getHero().pathWaiting = true;
				}
				break;
			}
			case 83890179: {
				getHero().baseSpeed = reader.readShort();
				// speedScale = base * 1000 / (bonus + 1000). For example, base 200 and bonus 250
				// give 200000 / 1250 = 160. A base of zero or less leaves the scale unchanged.
				if (getHero().baseSpeed > 0) {
					getHero().speedScale = (short) (getHero().baseSpeed * 1000 / (getHero().speedBonus + 1000));
				}
				break;
			}
			case 83890180: {
				getHero().speedBonus = reader.readShort();
				if (getHero().baseSpeed > 0) {
					getHero().speedScale = (short) (getHero().baseSpeed * 1000 / (getHero().speedBonus + 1000));
				}
				break;
			}
			// The same popup layout as 83890176, with the variant flag set to true.
			case 83890181: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null)
					actor.addPopup(reader.readByte(), reader.readInt(), true);
				break;
			}
			case 83890182: {
				getHero().addPopup(reader.readByte(), reader.readInt(), true);
				if (getCanvas().screen != null && getCanvas().pendingNotice) {
					GameCanvas.addLogEntry(GameUtil.strings[79], 3);
					getCanvas().pendingNotice = false;
				}
				break;
			}
			case 83890183: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.stunned = reader.readBoolean();
				}
				break;
			}
			case 83890185: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					// Shows a type-8 popup with a zero amount. No further fields are read.
					actor.addPopup((byte) 8, 0, false);
				}
				break;
			}
		}
		reader.finish();
	}

	/**
	 * Bag and equipment rows are eleven StringBuffers per slot. Most changes redraw one slot
	 * widget by filling placeholders in a shared template.
	 */
	private static void handleBagPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 100667392: {
				// Resize: rows within the old length are kept as they are, new rows get defaults,
				// and rows past the new count are dropped. For example, going from 20 to 24 keeps
				// rows 0 to 19 and adds defaults at 20 to 23.
				short count = reader.readShort();
				StringBuffer[][] buffers = new StringBuffer[count][11];
				for (int i = 0; i < buffers.length; i += 1) {
					if (i < BagManager.bagRows.length) {
						buffers[i] = BagManager.bagRows[i];
						continue;
					}
					// New rows use "0" for the amount and "-1" for the icon, the same values the
					// clear case below puts into the template.
					buffers[i] = new StringBuffer[11];
					buffers[i][0] = new StringBuffer("0");
					buffers[i][1] = new StringBuffer("");
					buffers[i][2] = new StringBuffer("");
					buffers[i][3] = new StringBuffer("");
					buffers[i][4] = new StringBuffer("-1");
					buffers[i][5] = new StringBuffer("");
					buffers[i][6] = new StringBuffer("");
					buffers[i][7] = new StringBuffer("");
					buffers[i][8] = new StringBuffer("");
					buffers[i][9] = new StringBuffer("");
					buffers[i][10] = new StringBuffer("");
				}
				BagManager.bagRows = buffers;
				BagManager.renderBag();
				break;
			}
			case 100667393: {
				short index = reader.readShort();
				if (BagManager.bagRows[index] == null)
					BagManager.bagRows[index] = new StringBuffer[11];
				// Field order on the wire: int amount, three strings, a short icon, three bytes, a
				// string, a short and a byte. Every field is stored as text.
				BagManager.bagRows[index][0] = new StringBuffer(new StringBuffer().append("").append(reader.readInt()).toString());
				BagManager.bagRows[index][1] = new StringBuffer(reader.readString());
				BagManager.bagRows[index][2] = new StringBuffer(reader.readString());
				BagManager.bagRows[index][3] = new StringBuffer(reader.readString());
				BagManager.bagRows[index][4] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
				BagManager.bagRows[index][5] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				BagManager.bagRows[index][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				BagManager.bagRows[index][7] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				BagManager.bagRows[index][8] = new StringBuffer(new StringBuffer().append("").append(reader.readString()).toString());
				BagManager.bagRows[index][9] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
				BagManager.bagRows[index][10] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				// Only fields 0 and 2 to 7 appear in the template. Fields 1, 8, 9 and 10 are
				// stored but not drawn.
				String slotMarkup = BagManager.bagTemplate;
				slotMarkup = Painter.replace(slotMarkup, "{index}", new StringBuffer().append("").append(index).toString());
				slotMarkup = Painter.replace(slotMarkup, "{num}", BagManager.bagRows[index][0].toString());
				slotMarkup = Painter.replace(slotMarkup, "{cov}", BagManager.bagRows[index][4].toString());
				slotMarkup = Painter.replace(slotMarkup, "{fullname}", BagManager.bagRows[index][2].toString());
				slotMarkup = Painter.replace(slotMarkup, "{qualitycolor}", BagManager.bagRows[index][3].toString());
				slotMarkup = Painter.replace(slotMarkup, "{menu}", BagManager.bagRows[index][5].toString());
				slotMarkup = Painter.replace(slotMarkup, "{type}", BagManager.bagRows[index][6].toString());
				slotMarkup = Painter.replace(slotMarkup, "{function}", BagManager.bagRows[index][7].toString());
				// The widget is addressed by the slot index; for example, slot 5 updates
				// "pkg.0:5".
				getCanvas().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), slotMarkup);
				break;
			}
			case 100667394: {
				short index = reader.readShort();
				// The row becomes null, and the slot is drawn with the empty defaults.
				BagManager.bagRows[index] = null;
				String slotMarkup = BagManager.bagTemplate;
				slotMarkup = Painter.replace(slotMarkup, "{index}", new StringBuffer().append("").append(index).toString());
				slotMarkup = Painter.replace(slotMarkup, "{num}", "0");
				slotMarkup = Painter.replace(slotMarkup, "{cov}", "-1");
				slotMarkup = Painter.replace(slotMarkup, "{fullname}", "");
				slotMarkup = Painter.replace(slotMarkup, "{qualitycolor}", "");
				slotMarkup = Painter.replace(slotMarkup, "{menu}", "");
				slotMarkup = Painter.replace(slotMarkup, "{type}", "");
				slotMarkup = Painter.replace(slotMarkup, "{function}", "");
				getCanvas().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), slotMarkup);
				break;
			}
			case 100667395: {
				short index = reader.readShort();
				byte attrIndex = reader.readByte();
				// Replaces one field of a row that must already exist, then redraws the slot with
				// every template field.
				BagManager.bagRows[index][attrIndex] = new StringBuffer(reader.readString());
				String slotMarkup = BagManager.bagTemplate;
				slotMarkup = Painter.replace(slotMarkup, "{index}", new StringBuffer().append("").append(index).toString());
				slotMarkup = Painter.replace(slotMarkup, "{num}", BagManager.bagRows[index][0].toString());
				slotMarkup = Painter.replace(slotMarkup, "{cov}", BagManager.bagRows[index][4].toString());
				slotMarkup = Painter.replace(slotMarkup, "{fullname}", BagManager.bagRows[index][2].toString());
				slotMarkup = Painter.replace(slotMarkup, "{qualitycolor}", BagManager.bagRows[index][3].toString());
				slotMarkup = Painter.replace(slotMarkup, "{menu}", BagManager.bagRows[index][5].toString());
				slotMarkup = Painter.replace(slotMarkup, "{type}", BagManager.bagRows[index][6].toString());
				slotMarkup = Painter.replace(slotMarkup, "{function}", BagManager.bagRows[index][7].toString());
				getCanvas().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), slotMarkup);
				break;
			}
			case 100667396: {
				short slotCount = reader.readShort();
				// Full bag: all rows are rebuilt from the message.
				BagManager.bagRows = new StringBuffer[slotCount][];
				for (int i = 0; i < slotCount; i += 1) {
					int amount = reader.readInt();
					// An amount of zero or less ends that slot's record, which then has no more
					// fields and stays null.
					if (amount > 0) {
						BagManager.bagRows[i] = new StringBuffer[11];
						BagManager.bagRows[i][0] = new StringBuffer(new StringBuffer().append("").append(amount).toString());
						BagManager.bagRows[i][1] = new StringBuffer(reader.readString());
						BagManager.bagRows[i][2] = new StringBuffer(reader.readString());
						BagManager.bagRows[i][3] = new StringBuffer(reader.readString());
						BagManager.bagRows[i][4] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
						BagManager.bagRows[i][5] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
						BagManager.bagRows[i][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
						BagManager.bagRows[i][7] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
						BagManager.bagRows[i][8] = new StringBuffer(new StringBuffer().append("").append(reader.readString()).toString());
						BagManager.bagRows[i][9] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
						BagManager.bagRows[i][10] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
					}
				}
				Form2 form = getCanvas().getActiveScreen();
				// The bag is redrawn only when the active screen is named "pkg". Otherwise only
				// the data is updated.
				if (form != null && form.name.equals("pkg")) {
					BagManager.renderBag();
				}
				break;
			}
			case 100667398: {
				break;
			}
			case 100667401: {
				byte slotIndex = reader.readByte();
				// Field 0 is always sent. A boolean then says whether fields 1 to 6 follow; when
				// it is false, the slot keeps its earlier values for them.
				BagManager.equipSlots[slotIndex][0] = new StringBuffer(reader.readString());
				// The equipment fields are four strings, a short icon and a byte. The widget id
				// uses "pkg.1:" in place of the bag's "pkg.0:".
				if (reader.readBoolean()) {
					BagManager.equipSlots[slotIndex][1] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][2] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][3] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][4] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][5] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
					BagManager.equipSlots[slotIndex][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				}
				String itemMarkup = BagManager.equipTemplate;
				itemMarkup = Painter.replace(itemMarkup, "{index}", new StringBuffer().append("").append(slotIndex).toString());
				itemMarkup = Painter.replace(itemMarkup, "{cov}", BagManager.equipSlots[slotIndex][5].toString());
				itemMarkup = Painter.replace(itemMarkup, "{fullname}", BagManager.equipSlots[slotIndex][2].toString());
				itemMarkup = Painter.replace(itemMarkup, "{qualitycolor}", BagManager.equipSlots[slotIndex][3].toString());
				itemMarkup = Painter.replace(itemMarkup, "{class}", BagManager.equipSlots[slotIndex][0].toString());
				getCanvas().updateWidget((byte) 2, new StringBuffer().append("pkg.1:").append(slotIndex).toString(), itemMarkup);
				break;
			}
			case 100667402: {
				byte slotIndex = reader.readByte();
				if (slotIndex < BagManager.equipSlots.length) {
					// Fields 1 to 6 are reset, with "-1" as the icon at field 5. Field 0 is kept.
					for (int k = 1; k < 7; k += 1) {
						if (k == 5) {
							BagManager.equipSlots[slotIndex][k] = new StringBuffer("-1");
						} else {
							BagManager.equipSlots[slotIndex][k] = new StringBuffer("");
						}
					}
				}
				String itemMarkup = BagManager.equipTemplate;
				itemMarkup = Painter.replace(itemMarkup, "{index}", new StringBuffer().append("").append(slotIndex).toString());
				itemMarkup = Painter.replace(itemMarkup, "{cov}", BagManager.equipSlots[slotIndex][5].toString());
				itemMarkup = Painter.replace(itemMarkup, "{fullname}", BagManager.equipSlots[slotIndex][2].toString());
				itemMarkup = Painter.replace(itemMarkup, "{qualitycolor}", BagManager.equipSlots[slotIndex][3].toString());
				itemMarkup = Painter.replace(itemMarkup, "{class}", BagManager.equipSlots[slotIndex][0].toString());
				getCanvas().updateWidget((byte) 2, new StringBuffer().append("pkg.1:").append(slotIndex).toString(), itemMarkup);
				break;
			}
			case 100667403: {
				// The count is sent as a byte. Each slot uses the same record layout as the
				// single-slot case, filling slots from index 0.
				short equipCount = reader.readByte();
				for (int k = 0; k < equipCount; k += 1) {
					BagManager.equipSlots[k][0] = new StringBuffer(reader.readString());
					if (reader.readBoolean()) {
						BagManager.equipSlots[k][1] = new StringBuffer(reader.readString());
						BagManager.equipSlots[k][2] = new StringBuffer(reader.readString());
						BagManager.equipSlots[k][3] = new StringBuffer(reader.readString());
						BagManager.equipSlots[k][4] = new StringBuffer(reader.readString());
						BagManager.equipSlots[k][5] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
						BagManager.equipSlots[k][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
					}
				}
				break;
			}
			case 100667406: {
				getCanvas().showMessage(reader.readString());
				break;
			}
		}
	}

	private static void handleSkillPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 134221824: {
				// Ends the current action by returning the hero to state 0.
				getHero().setState((byte) 0);
				break;
			}
			case 134221825: {
				((Actor) getHero()).state = 12;
				getHero().actionStart = GameScreen.now;
				// The duration arrives in whole seconds and is stored in milliseconds; 3 becomes
				// 3000.
				getHero().actionDuration = reader.readByte() * 1000;
				new StringBuffer().append("\u65f6\u95f4=").append(getHero().actionDuration).toString();
				getHero().repeatsLeft = reader.readByte();
				new StringBuffer().append("\u6b21\u6570=").append(getHero().repeatsLeft).toString();
				getHero().pendingText = reader.readString();
				new StringBuffer().append("\u6280\u80fd=").append(getHero().pendingText).toString();
				getHero().actionType = 2;
				break;
			}
		}
	}

	/**
	 * Skill and effect messages. The hero keeps skills and skillReadyTimes as parallel arrays, and
	 * shortcuts are colon-separated strings in slotTable.
	 */
	private static void handleItemPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 117444608: {
				// The skill found by name is overwritten field by field in wire order.
				Skill skill = getHero().findSkill(reader.readString());
				skill.range = reader.readByte();
				skill.iconId = reader.readShort();
				skill.level = reader.readByte();
				skill.delay = reader.readShort();
				skill.speed = reader.readShort();
				skill.flags = reader.readByte();
				skill.description = reader.readString();
				break;
			}
			case 117444609: {
				long id = reader.readLong();
				long targetId = reader.readLong();
				byte flags = reader.readByte();
				// All six effect values come from the one flags byte through Skill's helpers.
				byte action = Skill.actionOf(flags);
				short stateAction = Skill.getPower(flags);
				byte effectTarget = Skill.getSummon(flags);
				byte replicateTarget = Skill.getTarget(flags);
				byte radius = Skill.getAura(flags);
				short effectId = Skill.getDuration(flags);
				Unit actor = (Unit) ActorManager.findById(id);
				Unit target = (Unit) ActorManager.findById(targetId);
				// Nothing happens unless both the caster and the target exist.
				if (actor != null && target != null) {
					actor.resetPath();
					// Sprites switch straight to action 4. Other units go through the timed action
					// queue.
					if (!(actor instanceof Sprite)) {
						actor.pushActionTimed(actor, action, false);
					} else {
						actor.setAction((byte) 4);
					}
					// A summon value of 0 or more shows speech and replaces the effect playback
					// below.
					if (effectTarget >= 0) {
						actor.showSpeech(effectTarget, effectId, target);
					} else {
						// A self-cast plays the effect on the caster. A cast by the hero plays it
						// on the target without turning. Any other caster faces the target first.
						if (id == targetId) {
							Overlay.playEffect(actor, stateAction, true);
						} else if (id == getHero().id) {
							Overlay.playEffect(target, stateAction, true);
						} else {
							actor.faceTarget(target);
							Overlay.playEffect(target, stateAction, true);
						}
						// A second effect plays only when both the radius and the effect id are 0
						// or more. Radius 0 limits it to the target, and any larger value switches
						// to the area search below.
						if (radius >= 0 && effectId >= 0) {
							if (radius == 0) {
								Overlay.playEffect(target, effectId, true);
							} else {
								// Replicate value 2 centres the area on the caster and 3 on the
								// target.
								Actor replicateSource = null;
								if (replicateTarget == 2) {
									replicateSource = actor;
								} else if (replicateTarget == 3) {
									replicateSource = target;
								}
								// at most five nearby actors get the area effect
								byte affected = 0;
								for (int i = 0; i < ActorManager.actors.size(); i += 1) {
									Actor nearbyTarget = (Unit) ActorManager.actors.elementAt(i);
									// 3600 is 60 squared, so actors closer than 60 units count.
									// For example, offsets of 30 and 40 give 2500 and count, while
									// 50 and 40 give 4100 and do not.
									if (GameUtil.square(replicateSource.getX() - nearbyTarget.getX()) + GameUtil.square(replicateSource.getY() - nearbyTarget.getY()) < 3600) {
										Overlay.playEffect(nearbyTarget, effectId, true);
										affected += 1;
										if (affected >= 5) {
											break;
										}
									}
								}
							}
						}
					}
				}
				break;
			}
			case 117444610: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null)
					actor.addBuff(reader.readByte(), reader.readShort(), reader.readByte(), reader.readShort(), reader.readShort(), reader.readShort());
				break;
			}
			case 117444611: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null)
					actor.removeSlotValue(reader.readByte(), reader.readByte());
				break;
			}
			case 117444612: {
				getHero().loadSkills(reader.readByte(), reader.readBytes(reader.readShort()));
				break;
			}
			case 117444614: {
				Skill skill = new Skill();
				// A read error is printed, and the partly read skill is still added.
				try {
					skill.read(reader);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The first skill creates both arrays with one element. Later skills grow both
				// arrays by one and copy the old entries, so indexes in the two arrays still
				// match.
				if (getHero().skills == null) {
					getHero().skills = new Skill[1];
					getHero().skills[0] = skill;
					getHero().skillReadyTimes = new long[1];
				} else {
					// A name that is already present leaves the lists unchanged and adds no log
					// entry.
					if (getHero().indexOfSkill(skill.name) != -1) {
						break;
					}
					int length = getHero().skills.length;
					Skill[] skills = getHero().skills;
					getHero().skills = new Skill[length + 1];
					for (int i = 0; i < skills.length; i += 1) {
						getHero().skills[i] = skills[i];
					}
					getHero().skills[length] = skill;
					long[] cooldowns = getHero().skillReadyTimes;
					getHero().skillReadyTimes = new long[length + 1];
					for (int i = 0; i < cooldowns.length; i += 1) {
						getHero().skillReadyTimes[i] = cooldowns[i];
					}
				}
				// Only kind-1 skills are logged and put on shortcuts. A cost of zero stops after
				// the log entry, and that return skips the finish call at the end of this method.
				if (skill.kind == 1) {
					GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[74]).append(skill.displayName).toString(), 2);
					if (skill.cost == 0) {
						return;
					}
					// shortcut entries have the form type:id:icon:name
					boolean found = false;
					for (int i = 0; i < getHero().slotTable.length; i += 1) {
						for (int j = 0; j < getHero().slotTable[i].length; j += 1) {
							String entry = getHero().slotTable[i][j];
							String slotKind = Painter.token(entry, 0);
							String slotId = Painter.token(entry, 1);
							String slotIcon = Painter.token(entry, 2);
							String slotLabel = Painter.token(entry, 3);
							// Shortcut entries that already point to this skill are rebuilt from
							// their first four tokens. This drops any fifth token, such as the
							// ":x" marker added when the skill is removed below.
							if (slotKind.equals("1") && skill.name.equals(slotId)) {
								getHero().slotTable[i][j] = new StringBuffer().append(slotKind).append(":").append(slotId).append(":").append(slotIcon).append(":").append(slotLabel).toString();
								GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[75]).append(i + 1).append(GameUtil.strings[76]).append(j + 1).append(GameUtil.strings[77]).toString(), 2);
								found = true;
							}
						}
					}
					if (found) {
						getCanvas().refreshShortcuts();
						return;
					}
					// With no existing shortcut, the skill goes into the first slot reading
					// "-1:-1:-1:-1", scanning row by row. When every slot is in use, no shortcut
					// is added.
					for (int i = 0; i < getHero().slotTable.length; i += 1) {
						for (int j = 0; j < getHero().slotTable[i].length; j += 1) {
							if (getHero().slotTable[i][j].equals("-1:-1:-1:-1")) {
								getHero().slotTable[i][j] = new StringBuffer().append("1:").append(skill.name).append(":").append(skill.iconId).append(":").append(skill.displayName).toString();
								getCanvas().refreshShortcuts();
								GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[75]).append(i + 1).append(GameUtil.strings[76]).append(j + 1).append(GameUtil.strings[77]).toString(), 2);
								return;
							}
						}
					}
				}
				break;
			}
			case 117444615: {
				String skillName = reader.readString();
				// With no skills, the name is used up and the method returns without finishing the
				// reader.
				if (getHero().skills == null || getHero().skills.length == 0)
					return;
				int length = getHero().skills.length;
				int index = getHero().indexOfSkill(skillName);
				if (index != -1) {
					Skill skill = getHero().skills[index];
					// Removing the only skill sets both arrays to null rather than to empty
					// arrays.
					if (length == 1) {
						getHero().skills = null;
						getHero().skillReadyTimes = null;
					} else {
						// Both arrays shrink by one with a gap closed at index. For example,
						// removing index 1 from four keeps 0, then copies 2 and 3 into positions 1
						// and 2.
						Skill[] skills = getHero().skills;
						getHero().skills = new Skill[--length];
						long[] cooldowns = getHero().skillReadyTimes;
						getHero().skillReadyTimes = new long[length];
						int k;
						for (k = 0; k < index; k += 1) {
							getHero().skills[k] = skills[k];
							getHero().skillReadyTimes[k] = cooldowns[k];
						}
						for (k = index; k < length; k += 1) {
							getHero().skills[k] = skills[k + 1];
							getHero().skillReadyTimes[k] = cooldowns[k + 1];
						}
					}
					// When the removed skill was the saved default, the name and its stored record
					// are both cleared.
					if (skill.name.equals(getHero().defaultSkillName)) {
						getHero().defaultSkillName = null;
						GameUtil.deleteRecord(GameCanvas.textRecordName);
					}
					if (skill.cost == 0) {
						return;
					}
					// Kind-1 skills add a log entry and mark each of their shortcuts with ":x".
					// The endsWith check stops the marker from being added twice.
					if (skill.kind == 1) {
						GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[97]).append(skill.displayName).toString(), 2);
						for (int i = 0; i < getHero().slotTable.length; i += 1) {
							for (int j = 0; j < getHero().slotTable[i].length; j += 1) {
								String entry = getHero().slotTable[i][j];
								String slotKind = Painter.token(entry, 0);
								String slotId = Painter.token(entry, 1);
								if (slotKind.equals("1") && skillName.equals(slotId) && !getHero().slotTable[i][j].endsWith(":x")) {
									getHero().slotTable[i][j] = new StringBuffer().append(getHero().slotTable[i][j]).append(":x").toString();
									getCanvas().refreshShortcuts();
								}
							}
						}
					}
				}
				break;
			}
			case 117444616: {
				reader.readShort();
				break;
			}
			case 117444617: {
				byte itemType = reader.readByte();
				String skillName = reader.readString();
				Skill skill = new Skill();
				skill.read(reader);
				// An unknown name reads the whole new skill and then ignores it.
				int index = getHero().indexOfSkill(skillName);
				if (index >= 0) {
					getHero().skills[index] = skill;
					boolean flag = false;
					for (int m = 0; m < getHero().slotTable.length; m += 1) {
						// The inner loop uses the first row's length for every row, so all
						// shortcut rows are expected to be the same length.
						for (int n = 0; n < getHero().slotTable[0].length; n += 1) {
							String entry = getHero().slotTable[m][n];
							String slotKind = Painter.token(entry, 0);
							String slotId = Painter.token(entry, 1);
							if (slotKind.equals(new StringBuffer().append("").append(itemType).toString()) && slotId.equals(skillName)) {
								getHero().slotTable[m][n] = new StringBuffer().append(itemType).append(":").append(skill.name).append(":").append(skill.iconId).append(":").append(skill.displayName).toString();
								// A rebuilt shortcut for a skill with range 0 or less gets the
								// ":x" marker again.
								if (skill.range <= 0 && !getHero().slotTable[m][n].endsWith(":x")) {
									getHero().slotTable[m][n] = new StringBuffer().append(getHero().slotTable[m][n]).append(":x").toString();
								}
								flag = true;
							}
						}
					}
					if (flag) {
						getCanvas().refreshShortcuts();
					}
				}
				break;
			}
			case 117444618:
			case 117444623: {
				getHero().setState((byte) 0);
				break;
			}
			case 117444622: {
				String skillId = reader.readString();
				Skill skill = getHero().findSkill(skillId);
				// The hero goes back to state 0 only when the skill has a level above 0. Cooldowns
				// are refreshed in every case.
				if (skill.level > 0) {
					getHero().setState((byte) 0);
				}
				getHero().refreshCooldowns(skillId);
				break;
			}
			case 117444624: {
				// The timed action runs for the given number of seconds times 1000. State 100 is
				// set, and non-sprite units also store the derived action slot.
				long id = reader.readLong();
				long targetId = reader.readLong();
				byte itemType = reader.readByte();
				byte targetType = reader.readByte();
				byte action = Skill.actionOf(itemType);
				Unit actor = (Unit) ActorManager.findById(id);
				Unit target = (Unit) ActorManager.findById(targetId);
				if (actor != null && target != null) {
					if (id != targetId)
						actor.faceTarget(target);
					actor.hitStartTime = GameScreen.now;
					// The second byte is the duration in seconds; for example, 2 gives 2000 ms.
					actor.hitDuration = targetType * 1000;
					actor.setState((byte) 100);
					if (!(actor instanceof Sprite))
						actor.pendingSlot = action;
				}
				break;
			}
			case 117444625: {
				String skillId = reader.readString();
				// This and the next four cases each update one skill field. An unknown skill
				// leaves the value unread.
				Skill skill = getHero().findSkill(skillId);
				if (skill != null)
					skill.speed = reader.readShort();
				break;
			}
			case 117444626: {
				String skillId = reader.readString();
				Skill skill = getHero().findSkill(skillId);
				if (skill != null)
					skill.iconId = reader.readShort();
				break;
			}
			case 117444627: {
				String skillId = reader.readString();
				Skill skill = getHero().findSkill(skillId);
				if (skill != null)
					skill.level = reader.readByte();
				break;
			}
			case 117444628: {
				String skillId = reader.readString();
				Skill skill = getHero().findSkill(skillId);
				if (skill != null)
					skill.delay = reader.readShort();
				break;
			}
			case 117444629: {
				String skillId = reader.readString();
				Skill skill = getHero().findSkill(skillId);
				if (skill != null)
					skill.flags = reader.readByte();
				break;
			}
			case 117444630: {
				// The default skill name is kept in memory even when saving it fails. The removal
				// case above deletes the same record.
				getHero().defaultSkillName = reader.readString();
				try {
					GameUtil.saveRecord(getHero().defaultSkillName.getBytes("UTF-8"), GameCanvas.textRecordName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		reader.finish();
	}

	private static void handleFlagPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 150999040: {
				BuildingNode npc = (BuildingNode) ActorManager.findById(reader.readLong());
				// The boolean is read before the null check, so it is used up even for an unknown
				// id. The mail case below does the same.
				boolean hasFlag = reader.readBoolean();
				if (npc != null) {
					npc.hasFlag = hasFlag;
				}
				break;
			}
		}
	}

	private static void handleMailPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 369102848: {
				BuildingNode npc = (BuildingNode) ActorManager.findById(reader.readLong());
				boolean hasMail = reader.readBoolean();
				if (npc != null) {
					npc.hasMail = hasMail;
				}
				break;
			}
		}
	}

	/**
	 * Team changes. Most of them redraw the team widget, but only while a screen is open and a
	 * form named "team" exists.
	 */
	private static void handleTeamPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 167776257: {
				long npcId = reader.readLong();
				// A message about the hero's own id is ignored.
				if (npcId == getHero().id) {
					return;
				}
				BuildingNode npc = (BuildingNode) ActorManager.findById(npcId);
				// A live actor is added by reference and carries no further fields. Otherwise a
				// new member is built from the message, unless one with that id is already in the
				// team.
				if (npc != null) {
					if (getHero().findTeamMember(npc.id) == null)
						getHero().addTeamMember(npc);
				} else if (getHero().findTeamMember(npcId) == null) {
					npc = new BuildingNode();
					npc.id = npcId;
					npc.userName = reader.readString();
					// A boolean says whether the detailed stats follow. Without them, the member
					// has only an id and a name.
					if (reader.readBoolean()) {
						npc.hp = reader.readInt();
						npc.maxHp = reader.readInt();
						npc.mana = reader.readInt();
						npc.maxMana = reader.readInt();
						npc.level = reader.readShort();
						npc.applyPalette(reader.readString());
						npc.career = reader.readByte();
						npc.note = reader.readString();
						// The zone comes from the hero, not from the message.
						npc.zoneId = getHero().zoneId;
					}
					getHero().addTeamMember(npc);
				}
				if (getCanvas().screen != null) {
					Form2 teamForm = getCanvas().findForm("team");
					if (teamForm != null)
						getCanvas().updateWidget((byte) 3, "team", getHero().describeTeam());
				}
				break;
			}
			case 167776258: {
				getHero().removeTeamMember(reader.readLong());
				if (getCanvas().screen != null) {
					Form2 teamForm = getCanvas().findForm("team");
					if (teamForm != null)
						getCanvas().updateWidget((byte) 3, "team", getHero().describeTeam());
				}
				break;
			}
			case 167776259: {
				getHero().resetTeam();
				break;
			}
			case 167776260: {
				getHero().selectMember(reader.readLong());
				if (getCanvas().screen != null) {
					Form2 teamForm = getCanvas().findForm("team");
					if (teamForm != null)
						getCanvas().updateWidget((byte) 3, "team", getHero().describeTeam());
				}
				break;
			}
			case 167776262: {
				reader.readByte();
				break;
			}
			case 167776263: {
				long memberId = reader.readLong();
				BuildingNode npc = (BuildingNode) getHero().findTeamMember(memberId);
				if (npc != null) {
					// One byte is skipped before the note. Both are left unread when the member is
					// unknown.
					reader.readByte();
					npc.note = reader.readString();
				}
				break;
			}
			case 167776264: {
				getHero().mode = reader.readByte();
				if (getCanvas().screen != null) {
					Form2 teamForm = getCanvas().findForm("team");
					if (teamForm != null)
						getCanvas().updateWidget((byte) 3, "team", getHero().describeTeam());
				}
				break;
			}
		}
	}

	private static void handleTaskPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 184549384: {
				// A task record: id, name, header, one skipped string, a type byte and a count of
				// requirements.
				TaskInfo info = new TaskInfo();
				info.id = reader.readString();
				info.name = reader.readString();
				info.header = reader.readString();
				reader.readString();
				byte taskType = reader.readByte();
				// The type byte indexes the class and colour tables directly, so it must be within
				// their bounds.
				info.classLabel = BagManager.classNames[taskType];
				info.color = BagManager.colors[taskType];
				// The four requirement arrays are sized by the same count and filled together, so
				// index i in each refers to the same requirement.
				byte requirementCount = reader.readByte();
				info.labels = new String[requirementCount];
				info.levels = new byte[requirementCount];
				info.maxLevels = new byte[requirementCount];
				info.keys = new String[requirementCount][];
				for (int i = 0; i < info.labels.length; i += 1) {
					info.labels[i] = reader.readString();
					info.levels[i] = reader.readByte();
					info.maxLevels[i] = reader.readByte();
					info.keys[i] = GameUtil.splitChars(reader.readString(), ';');
				}
				BagManager.addTask(info);
				break;
			}
			case 184549385: {
				String questId = reader.readString();
				BagManager.removeTask(questId);
				break;
			}
			case 184549386: {
				String questId = reader.readString();
				byte stateFlag = reader.readByte();
				String value = null;
				byte reason = 0;
				// State 2 carries a reason byte and any other state a string value. The field that
				// is not sent keeps its default of null or 0.
				if (stateFlag == 2) {
					reason = reader.readByte();
				} else {
					value = reader.readString();
				}
				BagManager.updateTask(questId, stateFlag, value, reason);
				break;
			}
			case 184549387: {
				int n = reader.readInt();
				getMap().markerNames = null;
				// All three marker arrays are replaced with arrays of size n, and each marker is a
				// name, two shorts and a type byte.
				getMap().markerNames = new String[n];
				getMap().markerPositions = null;
				getMap().markerPositions = new short[n][2];
				getMap().markerTypes = null;
				getMap().markerTypes = new byte[n];
				for (int j = 0; j < n; j += 1) {
					getMap().markerNames[j] = reader.readString();
					getMap().markerPositions[j][0] = reader.readShort();
					getMap().markerPositions[j][1] = reader.readShort();
					getMap().markerTypes[j] = reader.readByte();
				}
				break;
			}
			case 184549388: {
				Sprite entry = (Sprite) ActorManager.findById(reader.readLong());
				if (entry != null) {
					entry.badge = reader.readByte();
				}
				break;
			}
			case 184549390: {
				BagManager.setTaskProgress(reader.readString(), reader.readString(), reader.readByte());
				break;
			}
		}
	}

	private static void handleChatPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 301993984: {
				// Arguments are evaluated left to right, so the channel byte, sender id and two
				// strings are read in wire order. The -1 and false are fixed values.
				ChatManager.addMessage(reader.readByte(), reader.readLong(), -1L, reader.readString(), reader.readString(), false);
				break;
			}
		}
	}

	private static void handleStatePacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 385880064: {
				long id = reader.readLong();
				// Resets the actor's mirroring and leader and sets action 0. When the actor is the
				// hero and not in state 1, the canvas is paused and refreshed and effect 9 plays.
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.mirrored = false;
					actor.leader = null;
					if (!(actor.mirrored))
						actor.setAction((byte) 0);
					if (actor == getHero() && ((Actor) getHero()).state != 1) {
						getCanvas().setPaused(true);
						getCanvas().handle(null);
						Overlay.playEffect(actor, 9, true);
					}
					// The height offset is the actor's frame height minus 5, narrowed to a byte.
					actor.heightOffset = (byte) (GameCanvas.sharedPainter.getFrameHeight(actor.spriteSet, -1) - 5);
				}
				break;
			}
			case 385880065: {
				getHero().setState((byte) 0);
				break;
			}
		}
	}

	private static void handleStatusPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 469766144: {
				// Three short counters are stored, then shown. The next case hides them without
				// clearing the values.
				getCanvas().ownCount = reader.readShort();
				getCanvas().otherCount = reader.readShort();
				getCanvas().totalCount = reader.readShort();
				getCanvas().showCounters = true;
				break;
			}
			case 469766145: {
				getCanvas().showCounters = false;
				break;
			}
		}
	}

	private static void handleWarpPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 738201600: {
				// When the flag is true, the names, maps and info are read to fill the hero's
				// existing arrays. The array lengths decide how many strings are read. A false
				// flag leaves the old values in place.
				getHero().hasDestinations = reader.readBoolean();
				if (getHero().hasDestinations) {
					for (int i = 0; i < getHero().destinationNames.length; i += 1) {
						getHero().destinationNames[i] = reader.readString();
					}
					for (int j = 0; j < getHero().destinationMaps.length; j += 1) {
						getHero().destinationMaps[j] = reader.readString();
					}
					for (int k = 0; k < getHero().destinationInfo.length; k += 1) {
						getHero().destinationInfo[k] = reader.readString();
					}
				}
				break;
			}
			case 738201601: {
				long id = reader.readLong();
				Unit door = (Unit) ActorManager.findById(id);
				getHero().resetPath();
				if (door != null) {
					// The found actor becomes the focus, and the checks below use the focus's
					// cell.
					ActorManager.select(door);
					// A hero on a different cell is marked as approaching and moved with the
					// focus's cellY passed before cellX. A hero already on the cell is marked to
					// follow instead.
					if (getHero().cellX != ActorManager.focus.cellX || getHero().cellY != ActorManager.focus.cellY) {
						getHero().approachPending = true;
						getHero().tryMoveTo(ActorManager.focus.cellY, ActorManager.focus.cellX, true);
					} else {
						getHero().followPending = true;
						getHero().approachPending = false;
					}
				}
				break;
			}
		}
	}

	private static void handleReminderPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 486543360: {
				StatusEntry reminder = new StatusEntry();
				reminder.readFrom(reader);

				// An existing entry of the same type is replaced; the loop removes only the first
				// one it finds.
				for (int i = 0; i < getCanvas().reminders.size(); i += 1) {
					if (((StatusEntry) getCanvas().reminders.elementAt(i)).type == reminder.type) {
						getCanvas().reminders.removeElementAt(i);
						break;
					}
				}
				// Type 6 goes to the front of the list and other types to the end, so a type-6
				// entry opened below gets index 0.
				if (reminder.type == 6) {
					getCanvas().reminders.insertElementAt(reminder, 0);
				} else {
					getCanvas().reminders.addElement(reminder);
				}
				// Flag 1 opens the new entry at once, using its position after insertion.
				if (reminder.flag == 1) {
					getCanvas().handleReminderAction((byte) 1, (byte) getCanvas().reminders.indexOf(reminder));
				}
				break;
			}
			case 486543361: {
				byte slotIndex = reader.readByte();
				// Removes the first entry whose type equals the byte read. An unknown type leaves
				// the list unchanged.
				for (int i = 0; i < getCanvas().reminders.size(); i += 1) {
					StatusEntry reminder = (StatusEntry) getCanvas().reminders.elementAt(i);
					if (reminder.type == slotIndex) {
						getCanvas().reminders.removeElementAt(i);
						break;
					}
				}
				break;
			}
		}
	}
}
