package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PacketHandler {
	public static SocketClient client;
	public static Object[] slots = new Object[3];

	public static void connect(String address) {
		client = new SocketClient();
		client.setAddress(address);
	}

	public static void setSlot(Object value, byte index) {
		slots[index] = value;
	}

	public static GameCanvas getPlayerState() {
		return (GameCanvas) slots[0];
	}

	public static GameCanvas getUi() {
		return (GameCanvas) slots[0];
	}

	public static Hero getWorldState() {
		return (Hero) slots[1];
	}

	public static GameMap getScreenState() {
		return (GameMap) slots[2];
	}

	public static void send(byte[] bytes) {
		if (client != null && !client.isClosed())
			client.send(bytes);
	}

	public static void processPackets() throws IOException {
		if (client.isConnected()) {
			while (client.receivedMessages.size() > 0) {
				byte[] bytes = (byte[]) client.receivedMessages.elementAt(0);
				client.receivedMessages.removeElementAt(0);
				DataReader reader = new DataReader(bytes);
				int packetId = reader.readInt();
				// the top byte of the command id selects its handler
				switch (packetId >> 24) {
					case 1:
						handleUiPacket(packetId, reader);
						break;
					case 2:
						handleWorldPacket(packetId, reader);
						break;
					case 3:
					case 4:
					case 0x0C:
						handleActorPacket(packetId, reader);
						break;
					case 5:
						handleCombatPacket(packetId, reader);
						break;
					case 6:
						handleTeamInfoPacket(packetId, reader);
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
						handleMapPacket(packetId, reader);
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
						handlePropPacket(packetId, reader);
						break;
					case 44:
						handleWarpPacket(packetId, reader);
						break;
					default:
						// unregistered command; the message is built but not shown
						new StringBuffer().append("\u6b64\u547d\u4ee4\u672a\u6ce8\u518c").append(packetId).toString();
						break;
				}
				reader.finish();
			}
		}
	}

	private static void handleUiPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 16781315: {
				byte type = reader.readByte();
				GameCanvas.addLogEntry(reader.readString(), type);
				getPlayerState().setPaused(true);
				break;
			}
			case 16781316: {
				getPlayerState().displayStream(new ByteArrayInputStream(reader.readRemaining()));
				break;
			}
			case 16781318: {
				byte target = reader.readByte();
				String propType = reader.readString();
				String name = reader.readString();
				getPlayerState().updateWidget(target, propType, name);
				break;
			}
			case 16781319: {
				GameCanvas.setSubState((byte) 1);
				getPlayerState().roleCount = reader.readByte();
				if (getPlayerState().roleCount > 0) {
					getPlayerState().roleIds = new byte[getPlayerState().roleCount];

					for (byte i = 0; i < getPlayerState().roleCount; i += 1) {
						getPlayerState().roleIds[i] = -1;
					}

					getPlayerState().itemCodes = new short[4];
					getPlayerState().formTable = new String[4][6];
					getPlayerState().roleSpecs = new String[4];
				}
				for (byte i = 0; i < getPlayerState().roleCount; i += 1) {
					getPlayerState().roleIds[i] = reader.readByte();
					getPlayerState().itemCodes[i] = reader.readShort();
					for (byte j = 0; j < getPlayerState().formTable[i].length; j += 1) {
						getPlayerState().formTable[i][j] = reader.readString();
					}
					getPlayerState().roleSpecs[i] = reader.readString();
				}
				if (getPlayerState().roleCount == 0) {
					getPlayerState().roleIds = null;
					getPlayerState().itemCodes = null;
					getPlayerState().formTable = null;
					getPlayerState().roleSpecs = null;
				}
				getPlayerState().changeState((byte) 11);
				getPlayerState().deselectAll();
				break;
			}
			case 16781324: {
				reader.readString();
				GameCanvas.activeForm = getPlayerState().parseForm(new ByteArrayInputStream(reader.readRemaining()));
				break;
			}
			case 16781326: {
				Form2 form = getPlayerState().getActiveScreen();
				if (form != null) {
					byte index = reader.readByte();
					if (form.childCount >= index) {
						Form2 content = getPlayerState().parseForm(new ByteArrayInputStream(reader.readString().getBytes("utf-8")));
						form.findNumberedChild(new StringBuffer().append("").append(index).toString()).copyFrom(content);
						form.findNumberedChild(new StringBuffer().append("").append(index).toString()).loaded = true;
						form.selectLabel(new StringBuffer().append("").append(index).toString());
					}
				}
				getPlayerState().setPaused(true);
				break;
			}
			case 16781328: {
				String msg = reader.readString();
				if ("maiMenu".equals(msg))
					getPlayerState().handle(GameCanvas.activeForm);
				else if ("task".equals(msg))
					((GameCanvas) getPlayerState()).handleCommand(new StringBuffer("pop:/xml/task.xml"));
				else if ("bag".equals(msg))
					BagManager.renderBag();
				else if ("chat".equals(msg))
					getPlayerState().showInputForm((byte) -1, false);
				break;
			}
			case 16781344: {
				GameCanvas.account = reader.readString();
				System.out.println(new StringBuffer().append("userNameInstance:").append(GameCanvas.account).toString());
				break;
			}
			case 16781360: {
				getWorldState().applyPalette(reader.readString());
				getPlayerState().lastRole = -1;
				getPlayerState().sendPacket(16777219, null);
				break;
			}
			case 16781376: {
				GameUtil.deleteRecord(GameCanvas.textRecordName);
				GameUtil.deleteRecord(GameCanvas.serverSeed);
				break;
			}
		}
		reader.finish();
	}

	private static void handleWorldPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 33558529: {
				Painter.reset();
				ActorManager.clear();
				getScreenState().blockWindow.reset();
				if (!getScreenState().blockWindow.initialized) {
					getScreenState().blockWindow.init();
					getScreenState().blockWindow.initialized = true;
					getScreenState().blockWindow.pendingTiles.removeAllElements();
				}
				getPlayerState().deselectAll();
				getScreenState().clearTransient();
				getPlayerState().releaseMap();
				getScreenState().loaded = false;
				getScreenState().sceneReady = false;
				getScreenState().blockWindow.dirty = true;
				getScreenState().mapInfo.id = reader.readString();
				getScreenState().mapInfo.name = reader.readString();
				if (GameScreen.font.stringWidth(getScreenState().mapInfo.name) > GameMap.miniMapWidth) {
					getPlayerState().nameScrolling = true;
					getPlayerState().nameScrollX = getScreenState().miniMapX;
					getPlayerState().nameScrollOffset = 0;
				} else {
					getPlayerState().nameScrolling = false;
				}
				reader.readString();
				((Actor) getWorldState()).x = ((Actor) getWorldState()).anchorX = reader.readInt();
				((Actor) getWorldState()).y = ((Actor) getWorldState()).anchorY = reader.readInt();
				MapState.mapType = reader.readByte();
				byte[] mapData = new byte[reader.readInt()];
				for (int i = 0; i < mapData.length; i += 1) {
					mapData[i] = reader.readByte();
				}
				MapConfig.weatherType = reader.readByte();
				MapConfig.weatherLevel = reader.readByte();
				getScreenState().mapInfo.load(null, mapData);
				getPlayerState().changeState((byte) 3);
				break;
			}
			case 33558530: {
				String mapId = reader.readString();
				getScreenState().mapInfo.id = mapId;
				getScreenState().mapInfo.version = reader.readShort();
				byte[] mapData = new byte[reader.readInt()];
				for (int i = 0; i < mapData.length; i += 1) {
					mapData[i] = reader.readByte();
				}
				getScreenState().mapInfo.loadLayer(null, mapData);
				getScreenState().loaded = true;
				break;
			}
			case 33558531: {
				MapState.mapType = reader.readByte();
				break;
			}
			case 33558532: {
				byte[] levelHighlights = reader.readBytes(reader.readInt());
				getPlayerState().worldMap.load(levelHighlights, null);
				getPlayerState().changeState((byte) 6);
				break;
			}
			case 33558533: {
				String stageId = reader.readString();
				byte[] levelData = reader.readBytes(reader.readInt());
				getPlayerState().addRecord(getPlayerState().makeRecord(stageId, levelData));
				getPlayerState().mapView.loadScene(levelData);
				if (stageId.equals(getScreenState().mapInfo.id))
					getPlayerState().mapView.setNodes(getScreenState().mapInfo.doors, getScreenState().mapInfo.taskNpcs, getScreenState().mapInfo.otherNpcs);
				getPlayerState().changeState((byte) 7);
				break;
			}
			case 33558534: {
				reader.readString();
				byte[] levelStatus = new byte[reader.readInt()];
				for (int i = 0; i < levelStatus.length; i += 1) {
					levelStatus[i] = reader.readByte();
				}
				if (levelStatus.length > 0) {
					getScreenState().miniMapImage = Image.createImage(levelStatus, 0, levelStatus.length);
					getScreenState().miniMapImage.getWidth();
					getScreenState().miniMapImage.getHeight();
					getScreenState().updateMiniMapCenter();
				}
				break;
			}
			case 33558535: {
				((Unit) getWorldState()).moveQueue.removeAllElements();
				int n = reader.readByte();
				for (int i = 0; i < n; i += 1) {
					getWorldState().addWaypoint(reader.readString());
				}
				break;
			}
			case 33558536: {
				getScreenState().mapInfo.clearNpcs();
				String mapId = reader.readString();
				int n = reader.readInt();
				if (mapId.equals(getScreenState().mapInfo.id)) {
					for (int i = 0; i < n; i += 1) {
						String id = reader.readString();
						short x = reader.readShort();
						short y = reader.readShort();
						byte type = reader.readByte();
						byte value = reader.readByte();
						Door door = new Door(id, x, y, type, value);
						if (type == 0) {
							door.pixelX = (short) getScreenState().toScreenX(door.col, door.row, 1);
							door.pixelY = (short) getScreenState().toScreenY(door.col, door.row, 1);
							door.pixelX /= 2;
							door.pixelY /= 2;
							getScreenState().mapInfo.doors.addElement(door);
							int index = x / getScreenState().mapInfo.blockWidth;
							int index2 = y / getScreenState().mapInfo.blockHeight;
							int index3 = index * getScreenState().mapInfo.blockColumns + index2;
							byte index4 = (byte) getScreenState().blockWindow.lookup((short) index3);
							if (index4 != -1) {
								int n2 = x % getScreenState().mapInfo.blockWidth;
								int n3 = y % getScreenState().mapInfo.blockHeight;
								int arg = index4 / 3 * getScreenState().mapInfo.blockWidth + n2;
								int arg2 = index4 % 3 * getScreenState().mapInfo.blockHeight + n3;
								if (value == 6 || value == 2 || value == 5) {
									Sprite worker = new Sprite();
									((Actor) worker).role = 100;
									worker.sceneCol = x;
									worker.sceneRow = y;
									worker.cellX = (short) arg;
									worker.cellY = (short) arg2;
									((Actor) worker).anchorX = getScreenState().cellToScreenX(worker.cellX, worker.cellY);
									worker.anchorY = getScreenState().cellToScreenY(worker.cellX, worker.cellY);
									((Actor) worker).x = getScreenState().mapInfo.toPixelX(worker.sceneCol, worker.sceneRow);
									((Actor) worker).y = getScreenState().mapInfo.toPixelY(worker.sceneCol, worker.sceneRow);
									worker.userName = door.name;
									worker.heightOffset = 90;
									worker.applyPalette("-1:613::");
									ActorManager.actors.addElement(worker);
									getScreenState().setMarked(worker.cellX, worker.cellY, true);
								} else {
									Door door2 = new Door(id, (short) arg, (short) arg2, type, value);
									getScreenState().effects.addElement(door2);
								}
							}
						} else if (type == 1) {
							getScreenState().mapInfo.taskNpcs.addElement(door);
						} else if (type == 2) {
							getScreenState().mapInfo.otherNpcs.addElement(door);
						}
					}
				}
				new StringBuffer().append("vTaskNpc size()=").append(getScreenState().mapInfo.taskNpcs.size()).toString();
				new StringBuffer().append("vOtherNpc size()=").append(getScreenState().mapInfo.otherNpcs.size()).toString();
				break;
			}
			case 33558537: {
				String taskName = reader.readString();
				new StringBuffer().append("\u670d\u52a1\u5668\u53d1\u9001\u6765\u5f97\u7684\u4efb\u52a1\u540d\u79f0\uff1a").append(taskName).toString();
				taskName.equals("\u8428\u514b\u897f");
				short x = reader.readShort();
				short y = reader.readShort();
				byte value = reader.readByte();
				Door door3 = null;
				boolean b = false;
				for (int i = getScreenState().mapInfo.taskNpcs.size() - 1; i >= 0; i -= 1) {
					door3 = (Door) getScreenState().mapInfo.taskNpcs.elementAt(i);
					if (door3.name.equals(taskName)) {
						b = true;
						if (door3.type == 0) {
							for (int j = ActorManager.actors.size() - 1; j >= 0; j -= 1) {
								Actor actor = (Actor) ActorManager.actors.elementAt(j);
								if (actor.userName.equals(taskName)) {
									((Sprite) actor).badge = door3.type;
									break;
								}
							}
							getScreenState().mapInfo.taskNpcs.removeElement(door3);
						} else {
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
								getScreenState().mapInfo.taskNpcs.removeElement(door3);
						}
						break;
					}
				}
				if (!b) {
					door3 = new Door(taskName, x, y, (byte) 1, value);
					getScreenState().mapInfo.taskNpcs.addElement(door3);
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
				reader.readString();
				byte[] sceneBytes = reader.readBytes(reader.readInt());
				getScreenState().loadScene(null, sceneBytes);
				break;
			}
			case 33558539: {
				byte[] sceneBytes2 = reader.readBytes(reader.readInt());
				getScreenState().loadSceneExtra(null, sceneBytes2);
				break;
			}
			case 33558576: {
				byte[] lightBytes = reader.readBytes(reader.readShort());
				getScreenState().loadPictureIds(null, lightBytes);
				break;
			}
			case 33558577: {
				short imageCount = reader.readShort();
				new StringBuffer().append("\u670d\u52a1\u5668\u53d1\u9001\u8fc7\u6765\u7684\u56fe\u7247\u6570\u91cf\u662f\uff1a").append(imageCount).toString();
				for (int j = 0; j < imageCount; j += 1) {
					short imageId = reader.readShort();
					byte[] imageBytes = reader.readBytes(reader.readShort());
					Image image = Image.createImage(imageBytes, 0, imageBytes.length);
					getScreenState().addImage(image, imageId);
				}
				break;
			}
		}
	}

	private static void handleActorPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 50335744: {
				getWorldState().read(reader);
				getPlayerState().setPaused(true);
				break;
			}
			case 50335745: {
				int x = reader.readInt();
				int y = reader.readInt();
				byte value = 0;
				try {
					value = reader.readByte();
				} catch (Exception e) {
					value = 0;
				}
				if (value == 1) {
					getWorldState().moveTo(x, y);
				} else {
					((Actor) getWorldState()).x = ((Actor) getWorldState()).anchorX = x;
					((Actor) getWorldState()).y = ((Actor) getWorldState()).anchorY = y;
					getScreenState().blockWindow.recenter();
					getPlayerState().deselectAll();
				}
				break;
			}
			case 50335746: {
				getWorldState().level = reader.readShort();
				getWorldState().progress = reader.readInt();
				getWorldState().progressMax = reader.readInt();
				Overlay.playEffect(getWorldState(), 0, true);
				break;
			}
			case 50335747: {
				((Unit) getWorldState()).hp = reader.readInt();
				getWorldState().maxHp = reader.readInt();
				break;
			}
			case 50335748: {
				getWorldState().progress = reader.readInt();
				break;
			}
			case 50335750: {
				((Unit) getWorldState()).mana = reader.readInt();
				break;
			}
			case 50335751: {
				((Unit) getWorldState()).maxMana = reader.readInt();
				break;
			}
			case 50335752: {
				getWorldState().stats[0] = reader.readInt();
				getWorldState().stats[1] = reader.readByte();
				getWorldState().stats[2] = reader.readByte();
				getWorldState().stats[3] = reader.readInt();
				getWorldState().stats[4] = reader.readByte();
				getWorldState().stats[5] = reader.readByte();
				break;
			}
			case 50335753: {
				getWorldState().career = reader.readByte();
				break;
			}
			case 50335754: {
				((Unit) getWorldState()).moveQueue.removeAllElements();
				int n = reader.readInt();
				for (int i = 0; i < n; i += 1) {
					short[] coord = new short[2];
					coord[0] = reader.readShort();
					coord[1] = reader.readShort();
					((Unit) getWorldState()).moveQueue.addElement(coord);
				}
				getWorldState().arrived = false;
				break;
			}
			case 50335757: {
				getWorldState().movementLocked = reader.readBoolean();
				getWorldState().interactBlocked = reader.readBoolean();
				getWorldState().restricted = reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				reader.readBoolean();
				break;
			}
			case 67112960: {
				byte type = reader.readByte();
				switch (type) {
					case 0: {
						BuildingNode npc = new BuildingNode();
						npc.readFrom(reader);
						if (((Actor) npc).state == 1)
							npc.frameIndex = (byte) (ResourceTables.getMotions(((Actor) npc).spriteSet)[ResourceTables.getSorts(((Actor) npc).spriteSet)[npc.animation][npc.getSubFrame()]].length - 1);
						Unit member = getWorldState().findTeamMember(npc.id);
						if (member != null) {
							if (member.selected)
								npc.selected = true;
							getWorldState().removeTeamMember(npc.id);
							getWorldState().addTeamMember(npc);
						}
						break;
					}
					case 1: {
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
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					if (((Actor) actor).team == 100) {
						return;
					}
					actor.moveTo(reader.readInt(), reader.readInt());
				} else {
					Unit entry = getWorldState().findTeamMember(id);
					if (entry != null) {
						entry.setPosition(reader.readInt(), reader.readInt(), false);
					}
				}
				break;
			}
			case 67112963: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.level = reader.readShort();
					Overlay.playEffect(actor, 0, true);
				} else {
					Unit entry = getWorldState().findTeamMember(id);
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
					Unit entry = getWorldState().findTeamMember(id);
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
				byte n = reader.readByte();
				if (actor != null) {
					actor.setState(n);
				}
				break;
			}
			case 67112966: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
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
					actor.stepOffsets[0] = reader.readByte();
					if (actor.stepOffsets[0] % 2 != 0)
						actor.stepOffsets[0] -= 1;
					actor.stepOffsets[1] = (byte) (actor.stepOffsets[0] >> 1);
					if (((Actor) actor).team == ((Actor) getWorldState()).team && actor.stepOffsets[0] != 0 && actor.stepOffsets[1] != 0) {
						getScreenState().needsRefresh = true;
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
					((Actor) actor).role = reader.readByte();
					switch (((Actor) actor).role) {
						case 1: {
							actor.hp = reader.readInt();
							actor.maxHp = reader.readInt();
							actor.mana = reader.readInt();
							actor.maxMana = reader.readInt();
							actor.setState(reader.readByte());
							if (((Actor) actor).team == 1)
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
				if (actor != null && ((Actor) actor).team == 1 && n * 1 + 1 <= ResourceTables.getMotions(((Actor) actor).spriteSet)[((Actor) actor).lookVariant].length) {
					actor.animation = n;
					actor.frameIndex = frame;
				}
				break;
			}
			case 201330694: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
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
				getWorldState().setState((byte) 0);
				break;
			}
			case 201330697: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.speechLines = null;
					actor.speechMode = 1;
					actor.speechLines = MarkupNode.wrapText("*\u952e" + reader.readString(), Unit.bubbleWidth, GameScreen.font);
					actor.speechPinned = false;
					actor.speechTick = 0;
					actor.bubbleX = (short) (actor.speechLines.length * GameScreen.lineHeight);
					actor.speechStyle = reader.readByte();
				}
				break;
			}
			case 201330698: {
				getPlayerState().talkLines = GameUtil.splitChars(reader.readString(), '`');
				getPlayerState().talkIndex = 0;
				getPlayerState().showNextTalk();
				break;
			}
			case 201330699: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.speechLines = null;
					actor.speechMode = reader.readByte();
					String text = reader.readString();
					if (text.equals("")) {
						actor.speechMode = 2;
						actor.speechPinned = false;
						break;
					}
					actor.speechLines = MarkupNode.wrapText(text, Unit.bubbleWidth, GameScreen.font);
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
				getWorldState().lastTimer = reader.readLong();
				break;
			}
			case 352325632: {
				getWorldState().leader = new LinkNode(getWorldState());
				getWorldState().leader.readFrom(reader);
				getPlayerState().handle((Form2) null);
				Overlay.playEffect(getWorldState(), 9, true);
				getScreenState().needsRefresh = true;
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
				Pet cover = null;
				cover = (Pet) ActorManager.findById(reader.readLong());
				if (cover != null) {
					cover.linkedActor.companion = null;
					ActorManager.remove(cover);
				}
				break;
			}
			case 536875011: {
				Pet cover = null;
				cover = (Pet) ActorManager.findById(reader.readLong());
				if (cover != null) {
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
				Summon summon = new Summon(id, reader.readLong(), (byte) 1, reader.readByte());
				summon.read(reader);
				break;
			}
		}
		reader.finish();
	}

	private static void handleCombatPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 83890176: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null)
					actor.addPopup(reader.readByte(), reader.readInt(), false);
				break;
			}
			case 83890177: {
				getWorldState().addPopup(reader.readByte(), reader.readInt(), false);
				if (getPlayerState().screen != null && getPlayerState().pendingNotice) {
					GameCanvas.addLogEntry(GameUtil.strings[78], 3);
					getPlayerState().pendingNotice = false;
				}
				if (((Actor) getWorldState()).state == 12 && getWorldState().actionType == 1) {
					getWorldState().setState((byte) 0);
				}
				getWorldState().retryAt = GameScreen.now + getWorldState().retryDelay;
				getWorldState().pathWaiting = true;
				break;
			}
			case 83890178: {
				Unit actor1 = (Unit) ActorManager.findById(reader.readLong());
				Unit actor2 = (Unit) ActorManager.findById(reader.readLong());
				if (actor1 != null && actor2 != null) {
					actor1.faceTarget(actor2);
					if (((Actor) actor1).team == 2) {
						((Pet) actor1).link(actor2);
					}
				}
				if (actor1 != null) {
					actor1.setAction((byte) 4);
				}
				if (actor2 != null && actor2.showHit) {
					Overlay.playEffect(actor2, -1, true);
				}
				if (actor2 != null && ((Actor) actor2).team == 100) {
					if (actor1 != null && (!getWorldState().pathWaiting || ActorManager.focus != null && ((Actor) ActorManager.focus).role != 1 && ((Actor) getWorldState()).state != 12) && !ActorManager.isSelectable(ActorManager.focus)) {
						ActorManager.select(actor1);
					}
					getWorldState().retryAt = GameScreen.now + getWorldState().retryDelay;
					getWorldState().pathWaiting = true;
				}
				break;
			}
			case 83890179: {
				getWorldState().baseSpeed = reader.readShort();
				if (getWorldState().baseSpeed > 0) {
					getWorldState().speedScale = (short) (getWorldState().baseSpeed * 1000 / (getWorldState().speedBonus + 1000));
				}
				break;
			}
			case 83890180: {
				getWorldState().speedBonus = reader.readShort();
				if (getWorldState().baseSpeed > 0) {
					getWorldState().speedScale = (short) (getWorldState().baseSpeed * 1000 / (getWorldState().speedBonus + 1000));
				}
				break;
			}
			case 83890181: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null)
					actor.addPopup(reader.readByte(), reader.readInt(), true);
				break;
			}
			case 83890182: {
				getWorldState().addPopup(reader.readByte(), reader.readInt(), true);
				if (getPlayerState().screen != null && getPlayerState().pendingNotice) {
					GameCanvas.addLogEntry(GameUtil.strings[79], 3);
					getPlayerState().pendingNotice = false;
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
					actor.addPopup((byte) 8, 0, false);
				}
				break;
			}
		}
		reader.finish();
	}

	private static void handleTeamInfoPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 100667392: {
				short count = reader.readShort();
				StringBuffer[][] buffers = new StringBuffer[count][11];
				for (int i = 0; i < buffers.length; i += 1) {
					if (i < BagManager.bagRows.length) {
						buffers[i] = BagManager.bagRows[i];
						continue;
					}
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
				String s536 = BagManager.bagTemplate;
				s536 = Painter.replace(s536, "{index}", new StringBuffer().append("").append(index).toString());
				s536 = Painter.replace(s536, "{num}", BagManager.bagRows[index][0].toString());
				s536 = Painter.replace(s536, "{cov}", BagManager.bagRows[index][4].toString());
				s536 = Painter.replace(s536, "{fullname}", BagManager.bagRows[index][2].toString());
				s536 = Painter.replace(s536, "{qualitycolor}", BagManager.bagRows[index][3].toString());
				s536 = Painter.replace(s536, "{menu}", BagManager.bagRows[index][5].toString());
				s536 = Painter.replace(s536, "{type}", BagManager.bagRows[index][6].toString());
				s536 = Painter.replace(s536, "{function}", BagManager.bagRows[index][7].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), s536);
				break;
			}
			case 100667394: {
				short index = reader.readShort();
				BagManager.bagRows[index] = null;
				String s540 = BagManager.bagTemplate;
				s540 = Painter.replace(s540, "{index}", new StringBuffer().append("").append(index).toString());
				s540 = Painter.replace(s540, "{num}", "0");
				s540 = Painter.replace(s540, "{cov}", "-1");
				s540 = Painter.replace(s540, "{fullname}", "");
				s540 = Painter.replace(s540, "{qualitycolor}", "");
				s540 = Painter.replace(s540, "{menu}", "");
				s540 = Painter.replace(s540, "{type}", "");
				s540 = Painter.replace(s540, "{function}", "");
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), s540);
				break;
			}
			case 100667395: {
				short index = reader.readShort();
				byte attrIndex = reader.readByte();
				BagManager.bagRows[index][attrIndex] = new StringBuffer(reader.readString());
				String s544 = BagManager.bagTemplate;
				s544 = Painter.replace(s544, "{index}", new StringBuffer().append("").append(index).toString());
				s544 = Painter.replace(s544, "{num}", BagManager.bagRows[index][0].toString());
				s544 = Painter.replace(s544, "{cov}", BagManager.bagRows[index][4].toString());
				s544 = Painter.replace(s544, "{fullname}", BagManager.bagRows[index][2].toString());
				s544 = Painter.replace(s544, "{qualitycolor}", BagManager.bagRows[index][3].toString());
				s544 = Painter.replace(s544, "{menu}", BagManager.bagRows[index][5].toString());
				s544 = Painter.replace(s544, "{type}", BagManager.bagRows[index][6].toString());
				s544 = Painter.replace(s544, "{function}", BagManager.bagRows[index][7].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), s544);
				break;
			}
			case 100667396: {
				short slotCount = reader.readShort();
				BagManager.bagRows = new StringBuffer[slotCount][];
				for (int i = 0; i < slotCount; i += 1) {
					int amount = reader.readInt();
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
				Form2 form = getPlayerState().getActiveScreen();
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
				BagManager.equipSlots[slotIndex][0] = new StringBuffer(reader.readString());
				if (reader.readBoolean()) {
					BagManager.equipSlots[slotIndex][1] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][2] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][3] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][4] = new StringBuffer(reader.readString());
					BagManager.equipSlots[slotIndex][5] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
					BagManager.equipSlots[slotIndex][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				}
				String s553 = BagManager.equipTemplate;
				s553 = Painter.replace(s553, "{index}", new StringBuffer().append("").append(slotIndex).toString());
				s553 = Painter.replace(s553, "{cov}", BagManager.equipSlots[slotIndex][5].toString());
				s553 = Painter.replace(s553, "{fullname}", BagManager.equipSlots[slotIndex][2].toString());
				s553 = Painter.replace(s553, "{qualitycolor}", BagManager.equipSlots[slotIndex][3].toString());
				s553 = Painter.replace(s553, "{class}", BagManager.equipSlots[slotIndex][0].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.1:").append(slotIndex).toString(), s553);
				break;
			}
			case 100667402: {
				byte slotIndex = reader.readByte();
				if (slotIndex < BagManager.equipSlots.length) {
					for (int k = 1; k < 7; k += 1) {
						if (k == 5) {
							BagManager.equipSlots[slotIndex][k] = new StringBuffer("-1");
						} else {
							BagManager.equipSlots[slotIndex][k] = new StringBuffer("");
						}
					}
				}
				String s551 = BagManager.equipTemplate;
				s551 = Painter.replace(s551, "{index}", new StringBuffer().append("").append(slotIndex).toString());
				s551 = Painter.replace(s551, "{cov}", BagManager.equipSlots[slotIndex][5].toString());
				s551 = Painter.replace(s551, "{fullname}", BagManager.equipSlots[slotIndex][2].toString());
				s551 = Painter.replace(s551, "{qualitycolor}", BagManager.equipSlots[slotIndex][3].toString());
				s551 = Painter.replace(s551, "{class}", BagManager.equipSlots[slotIndex][0].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.1:").append(slotIndex).toString(), s551);
				break;
			}
			case 100667403: {
				short roleCount = (short) reader.readByte();
				for (int k = 0; k < roleCount; k += 1) {
					BagManager.equipSlots[k][0] = new StringBuffer(reader.readString());
					boolean flag = reader.readBoolean();
					if (flag) {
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
				String name = reader.readString();
				getPlayerState().showMessage(name);
				break;
			}
		}
	}

	private static void handleSkillPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 134221824: {
				getWorldState().setState((byte) 0);
				break;
			}
			case 134221825: {
				((Actor) getWorldState()).state = 12;
				getWorldState().actionStart = GameScreen.now;
				getWorldState().actionDuration = reader.readByte() * 1000;
				new StringBuffer().append("\u65f6\u95f4=").append(getWorldState().actionDuration).toString();
				getWorldState().repeatsLeft = reader.readByte();
				new StringBuffer().append("\u6b21\u6570=").append(getWorldState().repeatsLeft).toString();
				getWorldState().pendingText = reader.readString();
				new StringBuffer().append("\u6280\u80fd=").append(getWorldState().pendingText).toString();
				getWorldState().actionType = 2;
				break;
			}
		}
	}

	private static void handleItemPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 117444608: {
				Skill skill = getWorldState().findTask(reader.readString());
				skill.range = reader.readByte();
				skill.damage = reader.readShort();
				skill.level = reader.readByte();
				skill.delay = reader.readShort();
				skill.speed = reader.readShort();
				skill.flags = reader.readByte();
				skill.effectName = reader.readString();
				break;
			}
			case 117444609: {
				long id = reader.readLong();
				long targetId = reader.readLong();
				byte flags = reader.readByte();
				byte action = Skill.actionOf(flags);
				short stateAction = Skill.getPower(flags);
				byte effectTarget = Skill.getSummon(flags);
				byte replicateTarget = Skill.getTarget(flags);
				byte radius = Skill.getAura(flags);
				short effectId = Skill.getDuration(flags);
				Unit actor = (Unit) ActorManager.findById(id);
				Unit target = (Unit) ActorManager.findById(targetId);
				if (actor != null && target != null) {
					actor.resetPath();
					if (!(actor instanceof Sprite)) {
						actor.pushActionTimed(actor, action, false);
					} else {
						actor.setAction((byte) 4);
					}
					if (effectTarget >= 0) {
						actor.showSpeech(effectTarget, effectId, target);
					} else {
						if (id == targetId) {
							Overlay.playEffect(actor, stateAction, true);
						} else if (id == getWorldState().id) {
							Overlay.playEffect(target, stateAction, true);
						} else {
							actor.faceTarget(target);
							Overlay.playEffect(target, stateAction, true);
						}
						if (radius >= 0 && effectId >= 0) {
							if (radius == 0) {
								Overlay.playEffect(target, effectId, true);
							} else {
								Actor replicateSource = null;
								if (replicateTarget == 2) {
									replicateSource = actor;
								} else if (replicateTarget == 3) {
									replicateSource = target;
								}
								// at most five nearby actors get the area effect
								byte maxTargets = 0;
								for (int i = 0; i < ActorManager.actors.size(); i += 1) {
									Actor nearbyTarget = (Unit) ActorManager.actors.elementAt(i);
									if (GameUtil.square(replicateSource.getX() - nearbyTarget.getX()) + GameUtil.square(replicateSource.getY() - nearbyTarget.getY()) < 3600) {
										Overlay.playEffect(nearbyTarget, effectId, true);
										maxTargets += 1;
										if (maxTargets >= 5) {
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
				getWorldState().loadTasks(reader.readByte(), reader.readBytes(reader.readShort()));
				break;
			}
			case 117444614: {
				Skill skill = new Skill();
				try {
					skill.read(reader);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (getWorldState().tasks == null) {
					getWorldState().tasks = new Skill[1];
					getWorldState().tasks[0] = skill;
					getWorldState().taskTimes = new long[1];
				} else {
					if (getWorldState().indexOfTask(skill.name) != -1) {
						break;
					}
					int length = getWorldState().tasks.length;
					Skill[] skills = getWorldState().tasks;
					getWorldState().tasks = new Skill[length + 1];
					for (int i = 0; i < skills.length; i += 1) {
						getWorldState().tasks[i] = skills[i];
					}
					getWorldState().tasks[length] = skill;
					long[] cooldowns = getWorldState().taskTimes;
					getWorldState().taskTimes = new long[length + 1];
					for (int i = 0; i < cooldowns.length; i += 1) {
						getWorldState().taskTimes[i] = cooldowns[i];
					}
				}
				if (skill.kind == 1) {
					GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[74]).append(skill.spriteName).toString(), 2);
					if (skill.cost == 0) {
						return;
					}
					// shortcut entries have the form type:id:icon:name
					boolean found = false;
					for (int i = 0; i < getWorldState().slotTable.length; i += 1) {
						for (int j = 0; j < getWorldState().slotTable[i].length; j += 1) {
							String entry = getWorldState().slotTable[i][j];
							String s2 = Painter.token(entry, 0);
							String s3 = Painter.token(entry, 1);
							String s4 = Painter.token(entry, 2);
							String s5 = Painter.token(entry, 3);
							if (s2.equals("1") && skill.name.equals(s3)) {
								getWorldState().slotTable[i][j] = new StringBuffer().append(s2).append(":").append(s3).append(":").append(s4).append(":").append(s5).toString();
								GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[75]).append(i + 1).append(GameUtil.strings[76]).append(j + 1).append(GameUtil.strings[77]).toString(), 2);
								found = true;
							}
						}
					}
					if (found) {
						getPlayerState().refreshShortcuts();
						return;
					}
					for (int i = 0; i < getWorldState().slotTable.length; i += 1) {
						for (int j = 0; j < getWorldState().slotTable[i].length; j += 1) {
							if (getWorldState().slotTable[i][j].equals("-1:-1:-1:-1")) {
								getWorldState().slotTable[i][j] = new StringBuffer().append("1:").append(skill.name).append(":").append(skill.damage).append(":").append(skill.spriteName).toString();
								getPlayerState().refreshShortcuts();
								GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[75]).append(i + 1).append(GameUtil.strings[76]).append(j + 1).append(GameUtil.strings[77]).toString(), 2);
								return;
							}
						}
					}
				}
				break;
			}
			case 117444615: {
				String s537 = reader.readString();
				if (getWorldState().tasks == null || getWorldState().tasks.length == 0)
					return;
				int length = getWorldState().tasks.length;
				int index = getWorldState().indexOfTask(s537);
				if (index != -1) {
					Skill skill = getWorldState().tasks[index];
					if (length == 1) {
						getWorldState().tasks = null;
						getWorldState().taskTimes = null;
					} else {
						Skill[] skills = getWorldState().tasks;
						getWorldState().tasks = new Skill[--length];
						long[] cooldowns = getWorldState().taskTimes;
						getWorldState().taskTimes = new long[length];
						int k;
						for (k = 0; k < index; k += 1) {
							getWorldState().tasks[k] = skills[k];
							getWorldState().taskTimes[k] = cooldowns[k];
						}
						for (k = index; k < length; k += 1) {
							getWorldState().tasks[k] = skills[k + 1];
							getWorldState().taskTimes[k] = cooldowns[k + 1];
						}
					}
					if (skill.name.equals(getWorldState().defaultTaskName)) {
						getWorldState().defaultTaskName = null;
						GameUtil.deleteRecord(GameCanvas.textRecordName);
					}
					if (skill.cost == 0) {
						return;
					}
					if (skill.kind == 1) {
						GameCanvas.addLogEntry(new StringBuffer().append(GameUtil.strings[97]).append(skill.spriteName).toString(), 2);
						for (int i = 0; i < getWorldState().slotTable.length; i += 1) {
							for (int j = 0; j < getWorldState().slotTable[i].length; j += 1) {
								String s538 = getWorldState().slotTable[i][j];
								String s2 = Painter.token(s538, 0);
								String s3 = Painter.token(s538, 1);
								if (s2.equals("1") && s537.equals(s3) && !getWorldState().slotTable[i][j].endsWith(":x")) {
									getWorldState().slotTable[i][j] = new StringBuffer().append(getWorldState().slotTable[i][j]).append(":x").toString();
									getPlayerState().refreshShortcuts();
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
				String s545 = reader.readString();
				Skill skill = new Skill();
				skill.read(reader);
				int index = getWorldState().indexOfTask(s545);
				if (index >= 0) {
					getWorldState().tasks[index] = skill;
					boolean flag = false;
					for (int m = 0; m < getWorldState().slotTable.length; m += 1) {
						for (int n = 0; n < getWorldState().slotTable[0].length; n += 1) {
							String s546 = getWorldState().slotTable[m][n];
							String s2 = Painter.token(s546, 0);
							String s3 = Painter.token(s546, 1);
							if (s2.equals(new StringBuffer().append("").append(itemType).toString()) && s3.equals(s545)) {
								getWorldState().slotTable[m][n] = new StringBuffer().append(itemType).append(":").append(skill.name).append(":").append(skill.damage).append(":").append(skill.spriteName).toString();
								if (skill.range <= 0 && !getWorldState().slotTable[m][n].endsWith(":x")) {
									getWorldState().slotTable[m][n] = new StringBuffer().append(getWorldState().slotTable[m][n]).append(":x").toString();
								}
								flag = true;
							}
						}
					}
					if (flag) {
						getPlayerState().refreshShortcuts();
					}
				}
				break;
			}
			case 117444618:
			case 117444623: {
				getWorldState().setState((byte) 0);
				break;
			}
			case 117444622: {
				String skillId = reader.readString();
				Skill skill = getWorldState().findTask(skillId);
				if (skill.level > 0) {
					getWorldState().setState((byte) 0);
				}
				getWorldState().refreshCooldowns(skillId);
				break;
			}
			case 117444624: {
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
					actor.hitDuration = targetType * 1000;
					actor.setState((byte) 100);
					if (!(actor instanceof Sprite))
						actor.pendingSlot = action;
				}
				break;
			}
			case 117444625: {
				String s525 = reader.readString();
				Skill skill = getWorldState().findTask(s525);
				if (skill != null)
					skill.speed = reader.readShort();
				break;
			}
			case 117444626: {
				String s527 = reader.readString();
				Skill skill = getWorldState().findTask(s527);
				if (skill != null)
					skill.damage = reader.readShort();
				break;
			}
			case 117444627: {
				String s529 = reader.readString();
				Skill skill = getWorldState().findTask(s529);
				if (skill != null)
					skill.level = reader.readByte();
				break;
			}
			case 117444628: {
				String s531 = reader.readString();
				Skill skill = getWorldState().findTask(s531);
				if (skill != null)
					skill.delay = reader.readShort();
				break;
			}
			case 117444629: {
				String s533 = reader.readString();
				Skill skill = getWorldState().findTask(s533);
				if (skill != null)
					skill.flags = reader.readByte();
				break;
			}
			case 117444630: {
				getWorldState().defaultTaskName = reader.readString();
				try {
					GameUtil.saveRecord(getWorldState().defaultTaskName.getBytes("UTF-8"), GameCanvas.textRecordName);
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
				boolean b = reader.readBoolean();
				if (npc != null) {
					npc.hasFlag = b;
				}
				break;
			}
		}
	}

	private static void handleMailPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 369102848: {
				BuildingNode npc = (BuildingNode) ActorManager.findById(reader.readLong());
				boolean b = reader.readBoolean();
				if (npc != null) {
					npc.hasMail = b;
				}
				break;
			}
		}
	}

	private static void handleTeamPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 167776257: {
				long npcId = reader.readLong();
				if (npcId == getWorldState().id) {
					return;
				}
				BuildingNode npc = (BuildingNode) ActorManager.findById(npcId);
				if (npc != null) {
					if (getWorldState().findTeamMember(npc.id) == null)
						getWorldState().addTeamMember(npc);
				} else if (getWorldState().findTeamMember(npcId) == null) {
					npc = new BuildingNode();
					npc.id = npcId;
					npc.userName = reader.readString();
					boolean bEntity = reader.readBoolean();
					if (bEntity) {
						npc.hp = reader.readInt();
						npc.maxHp = reader.readInt();
						npc.mana = reader.readInt();
						npc.maxMana = reader.readInt();
						npc.level = reader.readShort();
						npc.applyPalette(reader.readString());
						npc.career = reader.readByte();
						npc.note = reader.readString();
						npc.zoneId = getWorldState().zoneId;
					}
					getWorldState().addTeamMember(npc);
				}
				if (getPlayerState().screen != null) {
					Form2 teamForm = getPlayerState().findForm("team");
					if (teamForm != null)
						getPlayerState().updateWidget((byte) 3, "team", getWorldState().describeTeam());
				}
				break;
			}
			case 167776258: {
				getWorldState().removeTeamMember(reader.readLong());
				if (getPlayerState().screen != null) {
					Form2 teamForm = getPlayerState().findForm("team");
					if (teamForm != null)
						getPlayerState().updateWidget((byte) 3, "team", getWorldState().describeTeam());
				}
				break;
			}
			case 167776259: {
				getWorldState().resetTeam();
				break;
			}
			case 167776260: {
				getWorldState().selectMember(reader.readLong());
				if (getPlayerState().screen != null) {
					Form2 teamForm = getPlayerState().findForm("team");
					if (teamForm != null)
						getPlayerState().updateWidget((byte) 3, "team", getWorldState().describeTeam());
				}
				break;
			}
			case 167776262: {
				reader.readByte();
				break;
			}
			case 167776263: {
				long memberId = reader.readLong();
				BuildingNode npc = (BuildingNode) getWorldState().findTeamMember(memberId);
				if (npc != null) {
					reader.readByte();
					npc.note = reader.readString();
				}
				break;
			}
			case 167776264: {
				getWorldState().mode = reader.readByte();
				if (getPlayerState().screen != null) {
					Form2 teamForm = getPlayerState().findForm("team");
					if (teamForm != null)
						getPlayerState().updateWidget((byte) 3, "team", getWorldState().describeTeam());
				}
				break;
			}
		}
	}

	private static void handleTaskPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 184549384: {
				TaskInfo info = new TaskInfo();
				info.id = reader.readString();
				info.name = reader.readString();
				info.header = reader.readString();
				reader.readString();
				byte taskType = reader.readByte();
				info.classLabel = BagManager.classNames[taskType];
				info.color = BagManager.colors[taskType];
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
				String s690 = reader.readString();
				byte stateFlag = reader.readByte();
				String s692 = null;
				byte reason = 0;
				if (stateFlag == 2) {
					reason = reader.readByte();
				} else {
					s692 = reader.readString();
				}
				BagManager.updateTask(s690, stateFlag, s692, reason);
				break;
			}
			case 184549387: {
				int n = reader.readInt();
				getScreenState().markerNames = null;
				getScreenState().markerNames = new String[n];
				getScreenState().markerPositions = null;
				getScreenState().markerPositions = new short[n][2];
				getScreenState().markerTypes = null;
				getScreenState().markerTypes = new byte[n];
				for (int j = 0; j < n; j += 1) {
					getScreenState().markerNames[j] = reader.readString();
					getScreenState().markerPositions[j][0] = reader.readShort();
					getScreenState().markerPositions[j][1] = reader.readShort();
					getScreenState().markerTypes[j] = reader.readByte();
				}
				break;
			}
			case 184549388: {
				Sprite entry = (Sprite) ActorManager.findById(reader.readLong());
				if (entry != null) {
					byte type = reader.readByte();
					entry.badge = type;
				}
				break;
			}
			case 184549390: {
				BagManager.setTaskProgress(reader.readString(), reader.readString(), reader.readByte());
				break;
			}
		}
	}

	private static void handleMapPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 301993984: {
				ChatManager.addMessage(reader.readByte(), reader.readLong(), -1L, reader.readString(), reader.readString(), false);
				break;
			}
		}
	}

	private static void handleStatePacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 385880064: {
				long id = reader.readLong();
				Unit actor = (Unit) ActorManager.findById(id);
				if (actor != null) {
					actor.mirrored = false;
					actor.leader = null;
					if (!(actor.mirrored))
						actor.setAction((byte) 0);
					if (actor == getWorldState() && ((Actor) getWorldState()).state != 1) {
						getPlayerState().setPaused(true);
						getPlayerState().handle((Form2) null);
						Overlay.playEffect(actor, 9, true);
					}
					actor.heightOffset = (short) (byte) (GameCanvas.sharedPainter.getFrameHeight(((Actor) actor).spriteSet, -1) - 5);
				}
				break;
			}
			case 385880065: {
				getWorldState().setState((byte) 0);
				break;
			}
		}
	}

	private static void handleStatusPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 469766144: {
				getPlayerState().ownCount = reader.readShort();
				getPlayerState().otherCount = reader.readShort();
				getPlayerState().totalCount = reader.readShort();
				getPlayerState().showCounters = true;
				break;
			}
			case 469766145: {
				getPlayerState().showCounters = false;
				break;
			}
		}
	}

	private static void handleWarpPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 738201600: {
				getWorldState().hasDestinations = reader.readBoolean();
				if (getWorldState().hasDestinations) {
					for (int i = 0; i < getWorldState().destinationNames.length; i += 1) {
						getWorldState().destinationNames[i] = reader.readString();
					}
					for (int j = 0; j < getWorldState().destinationMaps.length; j += 1) {
						getWorldState().destinationMaps[j] = reader.readString();
					}
					for (int k = 0; k < getWorldState().destinationInfo.length; k += 1) {
						getWorldState().destinationInfo[k] = reader.readString();
					}
				}
				break;
			}
			case 738201601: {
				long id = reader.readLong();
				Unit door = (Unit) ActorManager.findById(id);
				getWorldState().resetPath();
				if (door != null) {
					ActorManager.select(door);
					if (getWorldState().cellX != ActorManager.focus.cellX || getWorldState().cellY != ActorManager.focus.cellY) {
						getWorldState().approachPending = true;
						getWorldState().tryMoveTo(ActorManager.focus.cellY, ActorManager.focus.cellX, true);
					} else {
						getWorldState().followPending = true;
						getWorldState().approachPending = false;
					}
				}
				break;
			}
		}
	}

	private static void handlePropPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 486543360: {
				StatusEntry reminder = new StatusEntry();
				reminder.readFrom(reader);

				for (int i = 0; i < getPlayerState().reminders.size(); i += 1) {
					if (((StatusEntry) getPlayerState().reminders.elementAt(i)).type == reminder.type) {
						getPlayerState().reminders.removeElementAt(i);
						break;
					}
				}
				if (reminder.type == 6) {
					getPlayerState().reminders.insertElementAt(reminder, 0);
				} else {
					getPlayerState().reminders.addElement(reminder);
				}
				if (reminder.flag == 1) {
					getPlayerState().handleReminderAction((byte) 1, (byte) getPlayerState().reminders.indexOf(reminder));
				}
				break;
			}
			case 486543361: {
				byte slotIndex = reader.readByte();
				for (int i = 0; i < getPlayerState().reminders.size(); i += 1) {
					StatusEntry reminder = (StatusEntry) getPlayerState().reminders.elementAt(i);
					if (reminder.type == slotIndex) {
						getPlayerState().reminders.removeElementAt(i);
						break;
					}
				}
				break;
			}
		}
	}
}
