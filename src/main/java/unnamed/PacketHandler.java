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

	public static GameScreen getPlayerState() {
		return (GameScreen) slots[0];
	}

	public static Hero getWorldState() {
		return (Hero) slots[1];
	}

	public static Layout getScreenState() {
		return (Layout) slots[2];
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
				GameScreen.addLogEntry(reader.readString(), type);
				((Device) getPlayerState()).setNeedsRedraw(true);
				break;
			}
			case 16781316: {
				getPlayerState().loadUi(new ByteArrayInputStream(reader.readRemaining()));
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
				getPlayerState().setPanelMode((byte) 1);
				getPlayerState().pendingState = reader.readByte();
				if (getPlayerState().pendingState > 0) {
					getPlayerState().roleIds = new byte[getPlayerState().pendingState];

					for (byte i = 0; i < getPlayerState().pendingState; i += 1) {
						getPlayerState().roleIds[i] = -1;
					}

					getPlayerState().itemCodes = new short[4];
					getPlayerState().formTable = new String[4][6];
					getPlayerState().helpLines = new String[4];
				}
				for (byte i = 0; i < getPlayerState().pendingState; i += 1) {
					getPlayerState().roleIds[i] = reader.readByte();
					getPlayerState().itemCodes[i] = reader.readShort();
					for (byte j = 0; j < getPlayerState().formTable[i].length; j += 1) {
						getPlayerState().formTable[i][j] = reader.readString();
					}
					getPlayerState().helpLines[i] = reader.readString();
				}
				if (getPlayerState().pendingState == 0) {
					getPlayerState().roleIds = null;
					getPlayerState().itemCodes = null;
					getPlayerState().formTable = null;
					getPlayerState().helpLines = null;
				}
				getPlayerState().switchScreen((byte) 11);
				((Device) getPlayerState()).refreshLayout();
				break;
			}
			case 16781324: {
				reader.readString();
				GameScreen.activeForm = getPlayerState().loadXmlScreen(new ByteArrayInputStream(reader.readRemaining()));
				break;
			}
			case 16781326: {
				Event form = ((Device) getPlayerState()).getCurrentForm();
				if (form != null) {
					byte index = reader.readByte();
					if (form.childCount >= index) {
						Event content = getPlayerState().loadXmlScreen(new ByteArrayInputStream(reader.readString().getBytes("utf-8")));
						form.findChild(new StringBuffer().append("").append(index).toString()).setContent(content);
						form.findChild(new StringBuffer().append("").append(index).toString()).changed = true;
						form.refreshChild(new StringBuffer().append("").append(index).toString());
					}
				}
				((Device) getPlayerState()).setNeedsRedraw(true);
				break;
			}
			case 16781328: {
				String msg = reader.readString();
				if ("maiMenu".equals(msg))
					((Device) getPlayerState()).showForm(GameScreen.activeForm);
				else if ("task".equals(msg))
					Inventory.showTasks();
				else if ("bag".equals(msg))
					Inventory.showBag();
				else if ("chat".equals(msg))
					getPlayerState().openChat();
				break;
			}
			case 16781344: {
				GameScreen.userId = reader.readString();
				System.out.println(new StringBuffer().append("userNameInstance:").append(GameScreen.userId).toString());
				break;
			}
			case 16781360: {
				getWorldState().setLook(reader.readString());
				getPlayerState().selectedIndex = -1;
				getPlayerState().request(16777219, null);
				break;
			}
			case 16781376: {
				Strings.deleteRecord(GameScreen.boundSkillRecord);
				Strings.deleteRecord(GameScreen.settingsRecord);
				break;
			}
		}
		reader.finish();
	}

	private static void handleWorldPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 33558529: {
				GameDraw.reset();
				ObjectList.clear();
				getScreenState().mapView.reset();
				if (!getScreenState().mapView.initialized) {
					getScreenState().mapView.init();
					getScreenState().mapView.initialized = true;
					getScreenState().mapView.pendingTiles.removeAllElements();
				}
				((Device) getPlayerState()).refreshLayout();
				getScreenState().clearMap();
				getPlayerState().resetPanels();
				getScreenState().mapReady = false;
				getScreenState().sceneReady = false;
				getScreenState().mapView.dirty = true;
				getScreenState().mapInfo.id = reader.readString();
				getScreenState().mapInfo.name = reader.readString();
				if (Device.font.stringWidth(getScreenState().mapInfo.name) > Layout.titleWidth) {
					getPlayerState().scrollTitle = true;
					getPlayerState().titleOffset = getScreenState().titleStartX;
					getPlayerState().titleTick = 0;
				} else {
					getPlayerState().scrollTitle = false;
				}
				reader.readString();
				((Actor) getWorldState()).posX = reader.readInt();
				((Actor) getWorldState()).posY = reader.readInt();
				getScreenState().mapInfo.mode = reader.readByte();
				byte[] mapData = new byte[reader.readInt()];
				for (int i = 0; i < mapData.length; i += 1) {
					mapData[i] = reader.readByte();
				}
				MapConfig.weatherType = reader.readByte();
				MapConfig.weatherLevel = reader.readByte();
				getScreenState().mapInfo.load(null, mapData);
				getPlayerState().switchScreen((byte) 3);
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
				getScreenState().layerLoaded = true;
				break;
			}
			case 33558531: {
				getScreenState().mapInfo.mode = reader.readByte();
				break;
			}
			case 33558532: {
				byte[] levelHighlights = reader.readBytes(reader.readInt());
				getPlayerState().stagePanel.load(levelHighlights, null);
				getPlayerState().switchScreen((byte) 6);
				break;
			}
			case 33558533: {
				String stageId = reader.readString();
				byte[] levelData = reader.readBytes(reader.readInt());
				getPlayerState().addLevel(getPlayerState().createLevel(stageId, levelData));
				getPlayerState().levelPanel.load(levelData);
				if (stageId.equals(getScreenState().mapInfo.id))
					getPlayerState().levelPanel.setNpcs(getScreenState().mapInfo.doors, getScreenState().mapInfo.taskNpcs, getScreenState().mapInfo.otherNpcs);
				getPlayerState().switchScreen((byte) 7);
				break;
			}
			case 33558534: {
				reader.readString();
				byte[] levelStatus = new byte[reader.readInt()];
				for (int i = 0; i < levelStatus.length; i += 1) {
					levelStatus[i] = reader.readByte();
				}
				if (levelStatus.length > 0) {
					getScreenState().minimap = Image.createImage(levelStatus, 0, levelStatus.length);
					getScreenState().minimap.getWidth();
					getScreenState().minimap.getHeight();
					getScreenState().updateMinimap();
				}
				break;
			}
			case 33558535: {
				((Actor2) getWorldState()).pathPoints.removeAllElements();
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
							door.screenX = (short) getScreenState().tileToScreenX(door.x, door.y, 1);
							door.screenY = (short) getScreenState().tileToScreenY(door.x, door.y, 1);
							door.screenX /= 2;
							door.screenY /= 2;
							getScreenState().mapInfo.doors.addElement(door);
							int index = x / getScreenState().mapInfo.blockWidth;
							int index2 = y / getScreenState().mapInfo.blockHeight;
							int index3 = index * getScreenState().mapInfo.blockColumns + index2;
							byte index4 = getScreenState().mapView.findLoadedBlock((short) index3);
							if (index4 != -1) {
								int n2 = x % getScreenState().mapInfo.blockWidth;
								int n3 = y % getScreenState().mapInfo.blockHeight;
								int arg = index4 / 3 * getScreenState().mapInfo.blockWidth + n2;
								int arg2 = index4 % 3 * getScreenState().mapInfo.blockHeight + n3;
								if (value == 6 || value == 2 || value == 5) {
									Worker worker = new Worker();
									((Actor) worker).status = 100;
									worker.spawnX = x;
									worker.spawnY = y;
									worker.cellX = (short) arg;
									worker.cellY = (short) arg2;
									((Actor) worker).screenX = getScreenState().cellToScreenX(worker.cellX, worker.cellY);
									worker.screenY = getScreenState().cellToScreenY(worker.cellX, worker.cellY);
									((Actor) worker).posX = getScreenState().mapInfo.toPixelX(worker.spawnX, worker.spawnY);
									((Actor) worker).posY = getScreenState().mapInfo.toPixelY(worker.spawnX, worker.spawnY);
									worker.name = door.name;
									worker.headHeight = 90;
									worker.setLook("-1:613::");
									ObjectList.actors.addElement(worker);
									getScreenState().blockCell(worker.cellX, worker.cellY, true);
								} else {
									Door door2 = new Door(id, (short) arg, (short) arg2, type, value);
									getScreenState().visibleDoors.addElement(door2);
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
						if (door3.state == 0) {
							for (int j = ObjectList.actors.size() - 1; j >= 0; j -= 1) {
								Actor actor = (Actor) ObjectList.actors.elementAt(j);
								if (actor.name.equals(taskName)) {
									((Worker) actor).taskState = door3.state;
									break;
								}
							}
							getScreenState().mapInfo.taskNpcs.removeElement(door3);
						} else {
							door3.x = x;
							door3.y = y;
							door3.state = value;
							for (int j = ObjectList.actors.size() - 1; j >= 0; j -= 1) {
								Actor actor = (Actor) ObjectList.actors.elementAt(j);
								if (actor.name.equals(taskName)) {
									((Worker) actor).taskState = door3.state;
									break;
								}
							}
							if (door3.state == 0)
								getScreenState().mapInfo.taskNpcs.removeElement(door3);
						}
						break;
					}
				}
				if (!b) {
					door3 = new Door(taskName, x, y, (byte) 1, value);
					getScreenState().mapInfo.taskNpcs.addElement(door3);
					for (int j = ObjectList.actors.size() - 1; j >= 0; j -= 1) {
						Actor actor = (Actor) ObjectList.actors.elementAt(j);
						if (actor.name.equals(taskName)) {
							((Worker) actor).taskState = door3.state;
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
				getScreenState().loadLightLayer(null, lightBytes);
				break;
			}
			case 33558577: {
				short imageCount = reader.readShort();
				new StringBuffer().append("\u670d\u52a1\u5668\u53d1\u9001\u8fc7\u6765\u7684\u56fe\u7247\u6570\u91cf\u662f\uff1a").append(imageCount).toString();
				for (int j = 0; j < imageCount; j += 1) {
					short imageId = reader.readShort();
					byte[] imageBytes = reader.readBytes(reader.readShort());
					Image image = Image.createImage(imageBytes, 0, imageBytes.length);
					getScreenState().addLayerImage(image, imageId);
				}
				break;
			}
		}
	}

	private static void handleActorPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 50335744: {
				getWorldState().read(reader);
				((Device) getPlayerState()).setNeedsRedraw(true);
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
					((Actor) getWorldState()).posX = x;
					((Actor) getWorldState()).posY = y;
					getScreenState().mapView.recenter();
					((Device) getPlayerState()).refreshLayout();
				}
				break;
			}
			case 50335746: {
				getWorldState().level = reader.readShort();
				getWorldState().exp = reader.readInt();
				getWorldState().expToNext = reader.readInt();
				Cleanup.playEffect(getWorldState(), 0, true);
				break;
			}
			case 50335747: {
				((Actor2) getWorldState()).hp = reader.readInt();
				getWorldState().maxHp = reader.readInt();
				break;
			}
			case 50335748: {
				getWorldState().exp = reader.readInt();
				break;
			}
			case 50335750: {
				((Actor2) getWorldState()).mp = reader.readInt();
				break;
			}
			case 50335751: {
				((Actor2) getWorldState()).maxMp = reader.readInt();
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
				getWorldState().profession = reader.readByte();
				break;
			}
			case 50335754: {
				((Actor2) getWorldState()).pathPoints.removeAllElements();
				int n = reader.readInt();
				for (int i = 0; i < n; i += 1) {
					short[] coord = new short[2];
					coord[0] = reader.readShort();
					coord[1] = reader.readShort();
					((Actor2) getWorldState()).pathPoints.addElement(coord);
				}
				getWorldState().arrived = false;
				break;
			}
			case 50335757: {
				getWorldState().autoAttack = reader.readBoolean();
				getWorldState().autoLoot = reader.readBoolean();
				getWorldState().autoRevive = reader.readBoolean();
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
						Npc npc = new Npc();
						npc.read(reader);
						if (((Actor) npc).actionState == 1)
							npc.lastFrame = (byte) (ResourceTables.getAnimations(((Actor) npc).modelId)[ResourceTables.getActionTable(((Actor) npc).modelId)[npc.actionId][npc.getDirection()]].length - 1);
						Actor2 member = getWorldState().findTeamMember(npc.id);
						if (member != null) {
							if (member.isLeader)
								npc.isLeader = true;
							getWorldState().removeTeamMember(npc.id);
							getWorldState().addTeamMember(npc);
						}
						break;
					}
					case 1: {
						Worker worker = new Worker();
						worker.read(reader);
						break;
					}
					case 2: {
						defaultCover cover = new defaultCover();
						cover.read(reader);
						break;
					}
					case 3: {
						Sprite effect = new Sprite();
						effect.read(reader);
						break;
					}
				}
				break;
			}
			case 67112961: {
				long id = reader.readLong();
				Actor actor = ObjectList.find(id);
				if (actor != null) {
					if (actor instanceof Actor2) {
						((Actor2) actor).dispose();
						if (((Actor2) actor).companion != null)
							ObjectList.remove(((Actor2) actor).companion);
						if (actor.pet != null)
							ObjectList.removeSummon(actor.pet.id);
					}
					if (actor.actionState == 1) {
						ObjectList.corpses.addElement(actor);
						ObjectList.remove(actor);
					} else {
						ObjectList.remove(actor);
					}
				}
				break;
			}
			case 67112962: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					if (((Actor) actor).kind == 100) {
						return;
					}
					actor.moveTo(reader.readInt(), reader.readInt());
				} else {
					Actor2 entry = getWorldState().findTeamMember(id);
					if (entry != null) {
						entry.setPosition(reader.readInt(), reader.readInt(), false);
					}
				}
				break;
			}
			case 67112963: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.level = reader.readShort();
					Cleanup.playEffect(actor, 0, true);
				} else {
					Actor2 entry = getWorldState().findTeamMember(id);
					if (entry != null) {
						entry.level = reader.readShort();
					}
				}
				break;
			}
			case 67112964: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.hp = reader.readInt();
					actor.maxHp = reader.readInt();
				} else {
					Actor2 entry = getWorldState().findTeamMember(id);
					if (entry != null) {
						entry.hp = reader.readInt();
						entry.maxHp = reader.readInt();
					}
				}
				break;
			}
			case 67112965: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				byte n = reader.readByte();
				if (actor != null) {
					actor.changeState(n);
				}
				break;
			}
			case 67112966: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.mp = reader.readInt();
				}
				break;
			}
			case 67112967: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.maxMp = reader.readInt();
				}
				break;
			}
			case 67112968: {
				long id = reader.readLong();
				Actor actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.status = reader.readByte();
				}
				break;
			}
			case 67112970:
			case 67112971: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.setLook(reader.readString());
				}
				break;
			}
			case 67112972: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.title = reader.readString();
					if ("".equals(actor.title))
						actor.title = null;
				}
				break;
			}
			case 67112973: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.guildName = reader.readString();
					if ("".equals(actor.guildName))
						actor.guildName = null;
				}
				break;
			}
			case 67112974: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.auraLevels[0] = reader.readByte();
					if (actor.auraLevels[0] % 2 != 0)
						actor.auraLevels[0] -= 1;
					actor.auraLevels[1] = (byte) (actor.auraLevels[0] >> 1);
					if (((Actor) actor).kind == ((Actor) getWorldState()).kind && actor.auraLevels[0] != 0 && actor.auraLevels[1] != 0) {
						getScreenState().refreshNeeded = true;
					}
				}
				break;
			}
			case 67112975: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					Cleanup.playEffect(actor, reader.readShort(), true);
				}
				break;
			}
			case 67112977: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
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
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					((Actor) actor).status = reader.readByte();
					switch (((Actor) actor).status) {
						case 1: {
							actor.hp = reader.readInt();
							actor.maxHp = reader.readInt();
							actor.mp = reader.readInt();
							actor.maxMp = reader.readInt();
							actor.changeState(reader.readByte());
							if (((Actor) actor).kind == 1)
								((Worker) actor).grade = reader.readByte();
							break;
						}
						case 3: {
							((Worker) actor).progress = reader.readByte();
							break;
						}
						case 4: {
							((Worker) actor).progress = reader.readByte();
							break;
						}
					}
				}
				break;
			}
			case 67112979: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					byte count = reader.readByte();
					actor.equipment = new short[count];
					for (int i = 0; i < count; i += 1) {
						actor.equipment[i] = reader.readShort();
					}
				}
				break;
			}
			case 67112980: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.description = reader.readString();
					actor.descriptionColor = reader.readInt();
				}
				break;
			}
			case 201330688: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					((Worker) actor).taskState = reader.readByte();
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
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null && ((Actor) actor).kind == 1 && n * 1 + 1 <= ResourceTables.getAnimations(((Actor) actor).modelId)[((Actor) actor).actionIndex].length) {
					actor.actionId = n;
					actor.actionFrame = frame;
				}
				break;
			}
			case 201330694: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.avatar = new PlayerActor(actor);
					actor.avatar.parse(reader.readString());
				}
				break;
			}
			case 201330695: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.avatar = new PlayerActor(actor);
					actor.avatar.read(reader);
				}
				break;
			}
			case 201330696: {
				getWorldState().changeState((byte) 0);
				break;
			}
			case 201330697: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.speechLines = null;
					actor.speechMode = 1;
					actor.speechLines = TextNode.wrap("*\u952e" + reader.readString(), Actor2.speechWidth, Device.font);
					actor.speechPinned = false;
					actor.speechTick = 0;
					actor.speechHeight = (short) (actor.speechLines.length * Device.lineHeight);
					actor.speechStyle = reader.readByte();
				}
				break;
			}
			case 201330698: {
				getPlayerState().announcements = Strings.split(reader.readString(), '`');
				getPlayerState().announcementIndex = 0;
				getPlayerState().showAnnouncements();
				break;
			}
			case 201330699: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.speechLines = null;
					actor.speechMode = reader.readByte();
					String text = reader.readString();
					if (text.equals("")) {
						actor.speechMode = 2;
						actor.speechPinned = false;
						break;
					}
					actor.speechLines = TextNode.wrap(text, Actor2.speechWidth, Device.font);
					if (actor.speechMode == 0) {
						actor.speechPinned = true;
					} else {
						actor.speechPinned = false;
					}
					actor.speechTick = 0;
					actor.speechHeight = (short) (actor.speechLines.length * Device.lineHeight);
				}
				break;
			}
			case 251662336: {
				getWorldState().syncTime = reader.readLong();
				break;
			}
			case 352325632: {
				getWorldState().avatar = new PlayerActor(getWorldState());
				getWorldState().avatar.read(reader);
				((Device) getPlayerState()).showForm((Event) null);
				Cleanup.playEffect(getWorldState(), 9, true);
				getScreenState().refreshNeeded = true;
				break;
			}
			case 352325633: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null && actor.avatar != null) {
					actor.avatar.layer = reader.readByte();
				}
				break;
			}
			case 536875008: {
				defaultCover cover = new defaultCover();
				cover.read(reader);
				break;
			}
			case 536875009: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					Cleanup.playEffect(actor, 0, true);
				}
				break;
			}
			case 536875010: {
				defaultCover cover = null;
				cover = (defaultCover) ObjectList.find(reader.readLong());
				if (cover != null) {
					cover.linkedActor.companion = null;
					ObjectList.remove(cover);
				}
				break;
			}
			case 536875011: {
				defaultCover cover = null;
				cover = (defaultCover) ObjectList.find(reader.readLong());
				if (cover != null) {
					cover.link(cover.linkedActor);
				}
				break;
			}
			case 536875012: {
				long id = reader.readLong();
				Actor entry = (Actor2) ObjectList.find(id);
				if (entry != null)
					entry.name = reader.readString();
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
				ObjectList.removeSummon(id);
				break;
			}
			case 620822530: {
				long id = reader.readLong();
				long leaderId = reader.readLong();
				int pos = reader.readInt();
				ObjectList.updateSummon(id, leaderId, pos);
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
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null)
					actor.playAction(reader.readByte(), reader.readInt(), false);
				break;
			}
			case 83890177: {
				getWorldState().playAction(reader.readByte(), reader.readInt(), false);
				if (((Device) getPlayerState()).currentDialog != null && getPlayerState().pendingNotice) {
					GameScreen.addLogEntry(Strings.texts[78], 3);
					getPlayerState().pendingNotice = false;
				}
				if (((Actor) getWorldState()).actionState == 12 && getWorldState().castMode == 1) {
					getWorldState().changeState((byte) 0);
				}
				getWorldState().combatEndTime = Device.now + getWorldState().combatDuration;
				getWorldState().inCombat = true;
				break;
			}
			case 83890178: {
				Actor2 actor1 = (Actor2) ObjectList.find(reader.readLong());
				Actor2 actor2 = (Actor2) ObjectList.find(reader.readLong());
				if (actor1 != null && actor2 != null) {
					actor1.faceTarget(actor2);
					if (((Actor) actor1).kind == 2) {
						((defaultCover) actor1).link(actor2);
					}
				}
				if (actor1 != null) {
					actor1.setAnimation((byte) 4);
				}
				if (actor2 != null && actor2.showHit) {
					Cleanup.playEffect(actor2, -1, true);
				}
				if (actor2 != null && ((Actor) actor2).kind == 100) {
					if ((!getWorldState().inCombat || ObjectList.selected != null && ((Actor) ObjectList.selected).status != 1 && ((Actor) getWorldState()).actionState != 12) && !getWorldState().isValidTarget(ObjectList.selected)) {
						ObjectList.select(actor1);
					}
					getWorldState().combatEndTime = Device.now + getWorldState().combatDuration;
					getWorldState().inCombat = true;
				}
				break;
			}
			case 83890179: {
				getWorldState().attackDelay = reader.readShort();
				if (getWorldState().attackDelay > 0) {
					getWorldState().attackInterval = (short) (getWorldState().attackDelay * 1000 / (getWorldState().hasteBonus + 1000));
				}
				break;
			}
			case 83890180: {
				getWorldState().hasteBonus = reader.readShort();
				if (getWorldState().attackDelay > 0) {
					getWorldState().attackInterval = (short) (getWorldState().attackDelay * 1000 / (getWorldState().hasteBonus + 1000));
				}
				break;
			}
			case 83890181: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null)
					actor.playAction(reader.readByte(), reader.readInt(), true);
				break;
			}
			case 83890182: {
				getWorldState().playAction(reader.readByte(), reader.readInt(), true);
				if (((Device) getPlayerState()).currentDialog != null && getPlayerState().pendingNotice) {
					GameScreen.addLogEntry(Strings.texts[79], 3);
					getPlayerState().pendingNotice = false;
				}
				break;
			}
			case 83890183: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.stunned = reader.readBoolean();
				}
				break;
			}
			case 83890185: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.playAction((byte) 8, 0, false);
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
					if (i < Inventory.bagSlots.length) {
						buffers[i] = Inventory.bagSlots[i];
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
				Inventory.bagSlots = buffers;
				Inventory.showBag();
				break;
			}
			case 100667393: {
				short index = reader.readShort();
				if (Inventory.bagSlots[index] == null)
					Inventory.bagSlots[index] = new StringBuffer[11];
				Inventory.bagSlots[index][0] = new StringBuffer(new StringBuffer().append("").append(reader.readInt()).toString());
				Inventory.bagSlots[index][1] = new StringBuffer(reader.readString());
				Inventory.bagSlots[index][2] = new StringBuffer(reader.readString());
				Inventory.bagSlots[index][3] = new StringBuffer(reader.readString());
				Inventory.bagSlots[index][4] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
				Inventory.bagSlots[index][5] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				Inventory.bagSlots[index][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				Inventory.bagSlots[index][7] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				Inventory.bagSlots[index][8] = new StringBuffer(new StringBuffer().append("").append(reader.readString()).toString());
				Inventory.bagSlots[index][9] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
				Inventory.bagSlots[index][10] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				String s536 = Inventory.bagSlotTemplate;
				s536 = GameDraw.replace(s536, "{index}", new StringBuffer().append("").append(index).toString());
				s536 = GameDraw.replace(s536, "{num}", Inventory.bagSlots[index][0].toString());
				s536 = GameDraw.replace(s536, "{cov}", Inventory.bagSlots[index][4].toString());
				s536 = GameDraw.replace(s536, "{fullname}", Inventory.bagSlots[index][2].toString());
				s536 = GameDraw.replace(s536, "{qualitycolor}", Inventory.bagSlots[index][3].toString());
				s536 = GameDraw.replace(s536, "{menu}", Inventory.bagSlots[index][5].toString());
				s536 = GameDraw.replace(s536, "{type}", Inventory.bagSlots[index][6].toString());
				s536 = GameDraw.replace(s536, "{function}", Inventory.bagSlots[index][7].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), s536);
				break;
			}
			case 100667394: {
				short index = reader.readShort();
				Inventory.bagSlots[index] = null;
				String s540 = Inventory.bagSlotTemplate;
				s540 = GameDraw.replace(s540, "{index}", new StringBuffer().append("").append(index).toString());
				s540 = GameDraw.replace(s540, "{num}", "0");
				s540 = GameDraw.replace(s540, "{cov}", "-1");
				s540 = GameDraw.replace(s540, "{fullname}", "");
				s540 = GameDraw.replace(s540, "{qualitycolor}", "");
				s540 = GameDraw.replace(s540, "{menu}", "");
				s540 = GameDraw.replace(s540, "{type}", "");
				s540 = GameDraw.replace(s540, "{function}", "");
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), s540);
				break;
			}
			case 100667395: {
				short index = reader.readShort();
				byte attrIndex = reader.readByte();
				Inventory.bagSlots[index][attrIndex] = new StringBuffer(reader.readString());
				String s544 = Inventory.bagSlotTemplate;
				s544 = GameDraw.replace(s544, "{index}", new StringBuffer().append("").append(index).toString());
				s544 = GameDraw.replace(s544, "{num}", Inventory.bagSlots[index][0].toString());
				s544 = GameDraw.replace(s544, "{cov}", Inventory.bagSlots[index][4].toString());
				s544 = GameDraw.replace(s544, "{fullname}", Inventory.bagSlots[index][2].toString());
				s544 = GameDraw.replace(s544, "{qualitycolor}", Inventory.bagSlots[index][3].toString());
				s544 = GameDraw.replace(s544, "{menu}", Inventory.bagSlots[index][5].toString());
				s544 = GameDraw.replace(s544, "{type}", Inventory.bagSlots[index][6].toString());
				s544 = GameDraw.replace(s544, "{function}", Inventory.bagSlots[index][7].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.0:").append(index).toString(), s544);
				break;
			}
			case 100667396: {
				short slotCount = reader.readShort();
				Inventory.bagSlots = new StringBuffer[slotCount][];
				for (int i = 0; i < slotCount; i += 1) {
					int amount = reader.readInt();
					if (amount > 0) {
						Inventory.bagSlots[i] = new StringBuffer[11];
						Inventory.bagSlots[i][0] = new StringBuffer(new StringBuffer().append("").append(amount).toString());
						Inventory.bagSlots[i][1] = new StringBuffer(reader.readString());
						Inventory.bagSlots[i][2] = new StringBuffer(reader.readString());
						Inventory.bagSlots[i][3] = new StringBuffer(reader.readString());
						Inventory.bagSlots[i][4] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
						Inventory.bagSlots[i][5] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
						Inventory.bagSlots[i][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
						Inventory.bagSlots[i][7] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
						Inventory.bagSlots[i][8] = new StringBuffer(new StringBuffer().append("").append(reader.readString()).toString());
						Inventory.bagSlots[i][9] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
						Inventory.bagSlots[i][10] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
					}
				}
				TextNode form = ((Device) getPlayerState()).getCurrentForm();
				if (form != null && form.formId.equals("pkg")) {
					Inventory.showBag();
				}
				break;
			}
			case 100667398: {
				break;
			}
			case 100667401: {
				byte slotIndex = reader.readByte();
				Inventory.equipSlots[slotIndex][0] = new StringBuffer(reader.readString());
				if (reader.readBoolean()) {
					Inventory.equipSlots[slotIndex][1] = new StringBuffer(reader.readString());
					Inventory.equipSlots[slotIndex][2] = new StringBuffer(reader.readString());
					Inventory.equipSlots[slotIndex][3] = new StringBuffer(reader.readString());
					Inventory.equipSlots[slotIndex][4] = new StringBuffer(reader.readString());
					Inventory.equipSlots[slotIndex][5] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
					Inventory.equipSlots[slotIndex][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
				}
				String s553 = Inventory.equipSlotTemplate;
				s553 = GameDraw.replace(s553, "{index}", new StringBuffer().append("").append(slotIndex).toString());
				s553 = GameDraw.replace(s553, "{cov}", Inventory.equipSlots[slotIndex][5].toString());
				s553 = GameDraw.replace(s553, "{fullname}", Inventory.equipSlots[slotIndex][2].toString());
				s553 = GameDraw.replace(s553, "{qualitycolor}", Inventory.equipSlots[slotIndex][3].toString());
				s553 = GameDraw.replace(s553, "{class}", Inventory.equipSlots[slotIndex][0].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.1:").append(slotIndex).toString(), s553);
				break;
			}
			case 100667402: {
				byte slotIndex = reader.readByte();
				if (slotIndex < Inventory.equipSlots.length) {
					for (int k = 1; k < 7; k += 1) {
						if (k == 5) {
							Inventory.equipSlots[slotIndex][k] = new StringBuffer("-1");
						} else {
							Inventory.equipSlots[slotIndex][k] = new StringBuffer("");
						}
					}
				}
				String s551 = Inventory.equipSlotTemplate;
				s551 = GameDraw.replace(s551, "{index}", new StringBuffer().append("").append(slotIndex).toString());
				s551 = GameDraw.replace(s551, "{cov}", Inventory.equipSlots[slotIndex][5].toString());
				s551 = GameDraw.replace(s551, "{fullname}", Inventory.equipSlots[slotIndex][2].toString());
				s551 = GameDraw.replace(s551, "{qualitycolor}", Inventory.equipSlots[slotIndex][3].toString());
				s551 = GameDraw.replace(s551, "{class}", Inventory.equipSlots[slotIndex][0].toString());
				getPlayerState().updateWidget((byte) 2, new StringBuffer().append("pkg.1:").append(slotIndex).toString(), s551);
				break;
			}
			case 100667403: {
				short roleCount = (short) reader.readByte();
				for (int k = 0; k < roleCount; k += 1) {
					Inventory.equipSlots[k][0] = new StringBuffer(reader.readString());
					boolean flag = reader.readBoolean();
					if (flag) {
						Inventory.equipSlots[k][1] = new StringBuffer(reader.readString());
						Inventory.equipSlots[k][2] = new StringBuffer(reader.readString());
						Inventory.equipSlots[k][3] = new StringBuffer(reader.readString());
						Inventory.equipSlots[k][4] = new StringBuffer(reader.readString());
						Inventory.equipSlots[k][5] = new StringBuffer(new StringBuffer().append("").append(reader.readShort()).toString());
						Inventory.equipSlots[k][6] = new StringBuffer(new StringBuffer().append("").append(reader.readByte()).toString());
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
				getWorldState().changeState((byte) 0);
				break;
			}
			case 134221825: {
				((Actor) getWorldState()).actionState = 12;
				getWorldState().timerStart = Device.now;
				getWorldState().timerDuration = reader.readByte() * 1000;
				new StringBuffer().append("\u65f6\u95f4=").append(getWorldState().timerDuration).toString();
				getWorldState().timerCount = reader.readByte();
				new StringBuffer().append("\u6b21\u6570=").append(getWorldState().timerCount).toString();
				getWorldState().timerSkill = reader.readString();
				new StringBuffer().append("\u6280\u80fd=").append(getWorldState().timerSkill).toString();
				getWorldState().castMode = 2;
				break;
			}
		}
	}

	private static void handleItemPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 117444608: {
				Skill skill = getWorldState().findSkill(reader.readString());
				skill.uses = reader.readByte();
				skill.level = reader.readShort();
				skill.castTime = reader.readByte();
				skill.range = reader.readShort();
				skill.cooldown = reader.readShort();
				skill.targetType = reader.readByte();
				skill.description = reader.readString();
				break;
			}
			case 117444609: {
				long id = reader.readLong();
				long targetId = reader.readLong();
				byte flags = reader.readByte();
				byte action = Skill.actionOf(flags);
				short stateAction = Skill.hitEffectOf(flags);
				byte effectTarget = Skill.projectileOf(flags);
				byte replicateTarget = Skill.areaOriginOf(flags);
				byte radius = Skill.areaModeOf(flags);
				short effectId = Skill.areaEffectOf(flags);
				Actor2 actor = (Actor2) ObjectList.find(id);
				Actor2 target = (Actor2) ObjectList.find(targetId);
				if (actor != null && target != null) {
					actor.stopMoving();
					if (!(actor instanceof Worker)) {
						actor.startAttack(actor, action, false);
					} else {
						actor.setAnimation((byte) 4);
					}
					if (effectTarget >= 0) {
						actor.launchProjectile(effectTarget, effectId, target);
					} else {
						if (id == targetId) {
							Cleanup.playEffect(actor, stateAction, true);
						} else if (id == getWorldState().id) {
							Cleanup.playEffect(target, stateAction, true);
						} else {
							actor.faceTarget(target);
							Cleanup.playEffect(target, stateAction, true);
						}
						if (radius >= 0 && effectId >= 0) {
							if (radius == 0) {
								Cleanup.playEffect(target, effectId, true);
							} else {
								Actor replicateSource = null;
								if (replicateTarget == 2) {
									replicateSource = actor;
								} else if (replicateTarget == 3) {
									replicateSource = target;
								}
								// at most five nearby actors get the area effect
								byte maxTargets = 0;
								for (int i = 0; i < ObjectList.actors.size(); i += 1) {
									Actor nearbyTarget = (Actor2) ObjectList.actors.elementAt(i);
									if (Strings.square(replicateSource.getX() - nearbyTarget.getX()) + Strings.square(replicateSource.getY() - nearbyTarget.getY()) < 3600) {
										Cleanup.playEffect(nearbyTarget, effectId, true);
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
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null)
					actor.addBuff(reader.readByte(), reader.readShort(), reader.readByte(), reader.readShort(), reader.readShort(), reader.readShort());
				break;
			}
			case 117444611: {
				long id = reader.readLong();
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null)
					actor.removeBuff(reader.readByte(), reader.readByte());
				break;
			}
			case 117444612: {
				getWorldState().setBuffData(reader.readByte(), reader.readBytes(reader.readShort()));
				break;
			}
			case 117444614: {
				Skill skill = new Skill();
				try {
					skill.read(reader);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (getWorldState().skills == null) {
					getWorldState().skills = new Skill[1];
					getWorldState().skills[0] = skill;
					getWorldState().skillCooldowns = new long[1];
				} else {
					if (getWorldState().indexOfSkill(skill.id) != -1) {
						break;
					}
					int length = getWorldState().skills.length;
					Skill[] skills = getWorldState().skills;
					getWorldState().skills = new Skill[length + 1];
					for (int i = 0; i < skills.length; i += 1) {
						getWorldState().skills[i] = skills[i];
					}
					getWorldState().skills[length] = skill;
					long[] cooldowns = getWorldState().skillCooldowns;
					getWorldState().skillCooldowns = new long[length + 1];
					for (int i = 0; i < cooldowns.length; i += 1) {
						getWorldState().skillCooldowns[i] = cooldowns[i];
					}
				}
				if (skill.kind == 1) {
					GameScreen.addLogEntry(new StringBuffer().append(Strings.texts[74]).append(skill.name).toString(), 2);
					if (skill.showInBar == 0) {
						return;
					}
					// shortcut entries have the form type:id:icon:name
					boolean found = false;
					for (int i = 0; i < getWorldState().shortcuts.length; i += 1) {
						for (int j = 0; j < getWorldState().shortcuts[i].length; j += 1) {
							String entry = getWorldState().shortcuts[i][j];
							String s2 = GameDraw.token(entry, 0);
							String s3 = GameDraw.token(entry, 1);
							String s4 = GameDraw.token(entry, 2);
							String s5 = GameDraw.token(entry, 3);
							if (s2.equals("1") && skill.id.equals(s3)) {
								getWorldState().shortcuts[i][j] = new StringBuffer().append(s2).append(":").append(s3).append(":").append(s4).append(":").append(s5).toString();
								GameScreen.addLogEntry(new StringBuffer().append(Strings.texts[75]).append(i + 1).append(Strings.texts[76]).append(j + 1).append(Strings.texts[77]).toString(), 2);
								found = true;
							}
						}
					}
					if (found) {
						getPlayerState().refreshShortcuts();
						return;
					}
					for (int i = 0; i < getWorldState().shortcuts.length; i += 1) {
						for (int j = 0; j < getWorldState().shortcuts[i].length; j += 1) {
							if (getWorldState().shortcuts[i][j].equals("-1:-1:-1:-1")) {
								getWorldState().shortcuts[i][j] = new StringBuffer().append("1:").append(skill.id).append(":").append(skill.icon).append(":").append(skill.name).toString();
								getPlayerState().refreshShortcuts();
								GameScreen.addLogEntry(new StringBuffer().append(Strings.texts[75]).append(i + 1).append(Strings.texts[76]).append(j + 1).append(Strings.texts[77]).toString(), 2);
								return;
							}
						}
					}
				}
				break;
			}
			case 117444615: {
				String s537 = reader.readString();
				if (getWorldState().skills == null || getWorldState().skills.length == 0)
					return;
				int length = getWorldState().skills.length;
				int index = getWorldState().indexOfSkill(s537);
				if (index != -1) {
					Skill skill = getWorldState().skills[index];
					if (length == 1) {
						getWorldState().skills = null;
						getWorldState().skillCooldowns = null;
					} else {
						Skill[] skills = getWorldState().skills;
						getWorldState().skills = new Skill[--length];
						long[] cooldowns = getWorldState().skillCooldowns;
						getWorldState().skillCooldowns = new long[length];
						int k;
						for (k = 0; k < index; k += 1) {
							getWorldState().skills[k] = skills[k];
							getWorldState().skillCooldowns[k] = cooldowns[k];
						}
						for (k = index; k < length; k += 1) {
							getWorldState().skills[k] = skills[k + 1];
							getWorldState().skillCooldowns[k] = cooldowns[k + 1];
						}
					}
					if (skill.id.equals(getWorldState().boundSkillId)) {
						getWorldState().boundSkillId = null;
						Strings.deleteRecord(GameScreen.boundSkillRecord);
					}
					if (skill.showInBar == 0) {
						return;
					}
					if (skill.kind == 1) {
						GameScreen.addLogEntry(new StringBuffer().append(Strings.texts[97]).append(skill.name).toString(), 2);
						for (int i = 0; i < getWorldState().shortcuts.length; i += 1) {
							for (int j = 0; j < getWorldState().shortcuts[i].length; j += 1) {
								String s538 = getWorldState().shortcuts[i][j];
								String s2 = GameDraw.token(s538, 0);
								String s3 = GameDraw.token(s538, 1);
								if (s2.equals("1") && s537.equals(s3) && !getWorldState().shortcuts[i][j].endsWith(":x")) {
									getWorldState().shortcuts[i][j] = new StringBuffer().append(getWorldState().shortcuts[i][j]).append(":x").toString();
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
				int index = getWorldState().indexOfSkill(s545);
				if (index >= 0) {
					getWorldState().skills[index] = skill;
					boolean flag = false;
					for (int m = 0; m < getWorldState().shortcuts.length; m += 1) {
						for (int n = 0; n < getWorldState().shortcuts[0].length; n += 1) {
							String s546 = getWorldState().shortcuts[m][n];
							String s2 = GameDraw.token(s546, 0);
							String s3 = GameDraw.token(s546, 1);
							if (s2.equals(new StringBuffer().append("").append(itemType).toString()) && s3.equals(s545)) {
								getWorldState().shortcuts[m][n] = new StringBuffer().append(itemType).append(":").append(skill.id).append(":").append(skill.icon).append(":").append(skill.name).toString();
								if (skill.uses <= 0 && !getWorldState().shortcuts[m][n].endsWith(":x")) {
									getWorldState().shortcuts[m][n] = new StringBuffer().append(getWorldState().shortcuts[m][n]).append(":x").toString();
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
				getWorldState().changeState((byte) 0);
				break;
			}
			case 117444622: {
				String skillId = reader.readString();
				Skill skill = getWorldState().findSkill(skillId);
				if (skill.castTime > 0) {
					getWorldState().changeState((byte) 0);
				}
				getWorldState().finishSkill(skillId);
				break;
			}
			case 117444624: {
				long id = reader.readLong();
				long targetId = reader.readLong();
				byte itemType = reader.readByte();
				byte targetType = reader.readByte();
				byte action = Skill.actionOf(itemType);
				Actor2 actor = (Actor2) ObjectList.find(id);
				Actor2 target = (Actor2) ObjectList.find(targetId);
				if (actor != null && target != null) {
					if (id != targetId)
						actor.faceTarget(target);
					actor.castStart = Device.now;
					actor.castDuration = targetType * 1000;
					actor.changeState((byte) 100);
					if (!(actor instanceof Worker))
						actor.castAction = action;
				}
				break;
			}
			case 117444625: {
				String s525 = reader.readString();
				Skill skill = getWorldState().findSkill(s525);
				if (skill != null)
					skill.cooldown = reader.readShort();
				break;
			}
			case 117444626: {
				String s527 = reader.readString();
				Skill skill = getWorldState().findSkill(s527);
				if (skill != null)
					skill.level = reader.readShort();
				break;
			}
			case 117444627: {
				String s529 = reader.readString();
				Skill skill = getWorldState().findSkill(s529);
				if (skill != null)
					skill.castTime = reader.readByte();
				break;
			}
			case 117444628: {
				String s531 = reader.readString();
				Skill skill = getWorldState().findSkill(s531);
				if (skill != null)
					skill.range = reader.readShort();
				break;
			}
			case 117444629: {
				String s533 = reader.readString();
				Skill skill = getWorldState().findSkill(s533);
				if (skill != null)
					skill.targetType = reader.readByte();
				break;
			}
			case 117444630: {
				getWorldState().boundSkillId = reader.readString();
				try {
					Strings.saveRecord(getWorldState().boundSkillId.getBytes("UTF-8"), GameScreen.boundSkillRecord);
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
				Npc npc = (Npc) ObjectList.find(reader.readLong());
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
				Npc npc = (Npc) ObjectList.find(reader.readLong());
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
				Npc npc = (Npc) ObjectList.find(npcId);
				if (npc != null) {
					if (getWorldState().findTeamMember(npc.id) == null)
						getWorldState().addTeamMember(npc);
				} else if (getWorldState().findTeamMember(npcId) == null) {
					npc = new Npc();
					npc.id = npcId;
					npc.name = reader.readString();
					boolean bEntity = reader.readBoolean();
					if (bEntity) {
						npc.hp = reader.readInt();
						npc.maxHp = reader.readInt();
						npc.mp = reader.readInt();
						npc.maxMp = reader.readInt();
						npc.level = reader.readShort();
						npc.setLook(reader.readString());
						npc.job = reader.readByte();
						npc.note = reader.readString();
						npc.zoneId = getWorldState().zoneId;
					}
					getWorldState().addTeamMember(npc);
				}
				if (((Device) getPlayerState()).currentDialog != null) {
					Event teamForm = ((Device) getPlayerState()).findForm("team");
					if (teamForm != null)
						getPlayerState().updateWidget((byte) 2, "team", getWorldState().describeTeam());
				}
				break;
			}
			case 167776258: {
				getWorldState().removeTeamMember(reader.readLong());
				if (((Device) getPlayerState()).currentDialog != null) {
					Event teamForm = ((Device) getPlayerState()).findForm("team");
					if (teamForm != null)
						getPlayerState().updateWidget((byte) 2, "team", getWorldState().describeTeam());
				}
				break;
			}
			case 167776259: {
				getWorldState().clearTeam();
				break;
			}
			case 167776260: {
				getWorldState().promoteTeamMember(reader.readLong());
				if (((Device) getPlayerState()).currentDialog != null) {
					Event teamForm = ((Device) getPlayerState()).findForm("team");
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
				Npc npc = (Npc) getWorldState().findTeamMember(memberId);
				if (npc != null) {
					reader.readByte();
					npc.note = reader.readString();
				}
				break;
			}
			case 167776264: {
				getWorldState().teamMode = reader.readByte();
				if (((Device) getPlayerState()).currentDialog != null) {
					Event teamForm = ((Device) getPlayerState()).findForm("team");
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
				info.description = reader.readString();
				reader.readString();
				byte taskType = reader.readByte();
				info.typeName = Inventory.taskTypeNames[taskType];
				info.typeColor = Inventory.taskTypeColors[taskType];
				byte requirementCount = reader.readByte();
				info.goals = new String[requirementCount];
				info.goalProgress = new byte[requirementCount];
				info.goalTotal = new byte[requirementCount];
				info.goalDetails = new String[requirementCount][];
				for (int i = 0; i < info.goals.length; i += 1) {
					info.goals[i] = reader.readString();
					info.goalProgress[i] = reader.readByte();
					info.goalTotal[i] = reader.readByte();
					info.goalDetails[i] = Strings.split(reader.readString(), ';');
				}
				Inventory.addTask(info);
				break;
			}
			case 184549385: {
				String questId = reader.readString();
				Inventory.removeTask(questId);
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
				Inventory.updateTask(s690, stateFlag, s692, reason);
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
				Worker entry = (Worker) ObjectList.find(reader.readLong());
				if (entry != null) {
					byte type = reader.readByte();
					entry.taskState = type;
				}
				break;
			}
			case 184549390: {
				Inventory.addTaskNpc(reader.readString(), reader.readString(), reader.readByte());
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
				Actor2 actor = (Actor2) ObjectList.find(id);
				if (actor != null) {
					actor.transformed = false;
					actor.avatar = null;
					if (!(actor.transformed))
						actor.setAnimation((byte) 0);
					if (actor == getWorldState() && ((Actor) getWorldState()).actionState != 1) {
						((Device) getPlayerState()).setNeedsRedraw(true);
						((Device) getPlayerState()).showForm((Event) null);
						Cleanup.playEffect(actor, 9, true);
					}
					actor.headHeight = (short) (byte) (GameScreen.modelHeights.lookup(((Actor) actor).modelId, -1) - 5);
				}
				break;
			}
			case 385880065: {
				getWorldState().changeState((byte) 0);
				break;
			}
		}
	}

	private static void handleStatusPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 469766144: {
				getPlayerState().battleLeft = reader.readShort();
				getPlayerState().battleRight = reader.readShort();
				getPlayerState().battleTime = reader.readShort();
				getPlayerState().battleActive = true;
				break;
			}
			case 469766145: {
				getPlayerState().battleActive = false;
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
				Actor2 door = (Actor2) ObjectList.find(id);
				getWorldState().stopWalking();
				if (door != null) {
					ObjectList.select(door);
					if (getWorldState().cellX != ObjectList.selected.cellX || getWorldState().cellY != ObjectList.selected.cellY) {
						getWorldState().walkingToDoor = true;
						getWorldState().walkTo(ObjectList.selected.cellY, ObjectList.selected.cellX, true);
					} else {
						getWorldState().atDoor = true;
						getWorldState().walkingToDoor = false;
					}
				}
				break;
			}
		}
	}

	private static void handlePropPacket(int packetId, DataReader reader) throws IOException {
		switch (packetId) {
			case 486543360: {
				Reminder reminder = new Reminder();
				reminder.read(reader);

				for (int i = 0; i < getPlayerState().reminders.size(); i += 1) {
					if (((Reminder) getPlayerState().reminders.elementAt(i)).type == reminder.type) {
						getPlayerState().reminders.removeElementAt(i);
						break;
					}
				}
				if (reminder.type == 6) {
					getPlayerState().reminders.insertElementAt(reminder, 0);
				} else {
					getPlayerState().reminders.addElement(reminder);
				}
				if (reminder.popup == 1) {
					getPlayerState().showReminder((byte) 1, (byte) (getPlayerState().reminders.size() - 1));
				}
				break;
			}
			case 486543361: {
				byte slotIndex = reader.readByte();
				for (int i = 0; i < getPlayerState().reminders.size(); i += 1) {
					Reminder reminder = (Reminder) getPlayerState().reminders.elementAt(i);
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
