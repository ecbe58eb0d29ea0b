package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageController {
	
	// 等待处理的条目编号列表
	public static Vector pendingIds = new Vector();
	// 当前阶段，每推进一次加一
	public static byte stage;

	public Unit activeActor; // 新建的角色
	public Stage[] entries; // 各条目的数据
	public long endTime; // 自 startTime 起经过的毫秒数
	public long startTime; // 计时起点
	public int tickCount = 0; // 计数器，到 10000 时归零

	public StageController(byte count, boolean flag) {
		entries = new Stage[count];
	}

	// 触发指定条目，并沿 sound 指向的后续条目继续
	public final void triggerEntry(int index, int offset) {
		if (index < 0 || index >= entries.length
				|| entries[index].rank != 0) {
			return;
		}
		endTime = System.currentTimeMillis() - startTime;
		byte sound = entries[index].sound; // 后续条目的编号，-1 表示没有
		byte actionIndex = entries[index].actionIndex;

		if (sound != -1) {
			if (entries[sound - offset].rank == 0) {
				if (actionIndex >= 0) {
					applyEntry(entries[index]);
					applyEntry(entries[sound - offset]);
				}
				pendingIds.addElement(Integer.toString(entries[index].id));
				pendingIds.addElement(Integer.toString(sound));
				triggerEntry(entries[sound - offset].sound - offset, offset);
				return;
			}
		} else {
			if (actionIndex >= 0) {
				applyEntry(entries[index]);
			}
			pendingIds.addElement(Integer.toString(entries[index].id));
		}
	}

	private void applyEntry(Stage entry) {
		if (entry.actionCode == 100) {
			if (stage > 0) {
				if (PacketHandler.getWorldState() != null) {
					if (entry.actionMode == 0 || entry.actionMode == 1) {
						PacketHandler.getWorldState().id = 100L;
						int routeWidth2 = entry.actionWidth
								- ((Actor) PacketHandler.getWorldState()).x
								+ ((Actor) PacketHandler.getWorldState()).tileX;
						int routeHeight2 = entry.actionHeight
								- ((Actor) PacketHandler.getWorldState()).y
								+ PacketHandler.getWorldState().tileY;
						short routeTileCol = PacketHandler.getScreenState().tileCol(routeWidth2,
								routeHeight2);
						short routeTileRow = PacketHandler.getScreenState().tileRow(routeWidth2,
								routeHeight2);
						PacketHandler.getWorldState().tryMoveTo(routeTileRow, routeTileCol, true);
					}
					PacketHandler.getWorldState().setAction(entry.actionParamB); // 设置动作和方向
					PacketHandler.getWorldState().setDirection(entry.actionParamC);
				}
			} else {
				PacketHandler.getWorldState().setAction(entry.actionParamB);
				PacketHandler.getWorldState().setDirection(entry.actionParamC);
				((Actor) PacketHandler.getWorldState()).x = entry.x;
				((Actor) PacketHandler.getWorldState()).y = entry.y;
				PacketHandler.getWorldState().id = 100L;
				PacketHandler.getScreenState().clearTransient();
				Actor a1 = PacketHandler.getWorldState();
				Actor a2 = PacketHandler.getWorldState();
				Actor a3 = PacketHandler.getWorldState();
				short tileCol2 = PacketHandler.getScreenState().tileCol(((Actor) PacketHandler.getWorldState()).tileX,
						PacketHandler.getWorldState().tileY);
				a3.minX = tileCol2;
				a2.targetX = tileCol2;
				a1.cellX = tileCol2;
				Actor a4 = PacketHandler.getWorldState();
				Actor a5 = PacketHandler.getWorldState();
				Actor a6 = PacketHandler.getWorldState();
				short tileRow = PacketHandler.getScreenState().tileRow(((Actor) PacketHandler.getWorldState()).tileX,
						PacketHandler.getWorldState().tileY);
				a6.minY = tileRow;
				a5.targetY = tileRow;
				a4.cellY = tileRow;
				ActorManager.add((Actor) PacketHandler.getWorldState());
			}
			if (entry.actionIndex == 101) {
				PacketHandler.getWorldState().leader = new LinkNode(PacketHandler.getWorldState());
				PacketHandler.getWorldState().leader.setSeed(PacketHandler.getPlayerState().seedTableB[0]);
				return;
			}
			PacketHandler.getWorldState().leader = null;
			PacketHandler.getWorldState().mirrored = false;
			PacketHandler.getWorldState().setAction((byte) 0);
			return;
		}
		if (stage > 0) {
			// 场景中已有该角色时直接更新它
			for (int i = 0; i < ActorManager.actors.size(); i++) {
				Unit unit1;
				if ((unit1 = (Unit) ActorManager.actors.elementAt(i)).id == entry.actionIndex) {
					
					unit1.setAction(entry.actionParamB);
					unit1.setDirection(entry.actionParamC);
					unit1.applyPalette(PacketHandler.getPlayerState().seedTableD[entry.paletteIndex]);
					
					if (entry.paletteIndex == 2) {
						unit1.leader = new LinkNode(unit1);
						unit1.leader.setSeed(PacketHandler.getPlayerState().seedTableA[2]);
					} else if (entry.paletteIndex == 7) {
						unit1.leader = new LinkNode(unit1);
						unit1.leader.setSeed(PacketHandler.getPlayerState().seedTableC[2]);
					}
					((Actor) unit1).x = entry.x;
					((Actor) unit1).y = entry.y;
					((Actor) unit1).tileX = unit1.tileColumn(((Actor) unit1).x);
					unit1.tileY = unit1.tileRow(((Actor) unit1).y);
					short tileCol2 = PacketHandler.getScreenState().tileCol(((Actor) unit1).tileX, unit1.tileY);
					unit1.minX = tileCol2;
					unit1.targetX = tileCol2;
					((Actor) unit1).cellX = tileCol2;
					short tileRow = PacketHandler.getScreenState().tileRow(((Actor) unit1).tileX, unit1.tileY);
					unit1.minY = tileRow;
					((Actor) unit1).targetY = tileRow;
					((Actor) unit1).cellY = tileRow;
					ActorManager.actors.setElementAt(unit1, i);
					StringBuffer sb = new StringBuffer("id=");
					sb.append(entry.id).toString();
					sb = new StringBuffer("type=");
					sb.append(entry.actionMode).toString();
					if (entry.actionMode == 0
							|| entry.actionMode == 1) {
						unit1.tryMoveTo(
								PacketHandler
										.getScreenState()
										.tileRow(
												unit1
														.tileColumn(entry.actionWidth),
												unit1
														.tileRow(entry.actionHeight)),
								PacketHandler
										.getScreenState()
										.tileCol(
												unit1
														.tileColumn(entry.actionWidth),
												unit1
														.tileRow(entry.actionHeight)),
								true);
					}
					return;
				}
			}
		}
		// 角色不存在时新建
		this.activeActor = new Sprite();
		this.activeActor.setAction(entry.actionParamB);
		this.activeActor.setDirection(entry.actionParamC);
		this.activeActor.applyPalette(PacketHandler.getPlayerState().seedTableD[entry.paletteIndex]);
		this.activeActor.userName = "";
		if (entry.paletteIndex == 2) {
			this.activeActor.leader = new LinkNode(this.activeActor);
			this.activeActor.leader.setSeed(PacketHandler.getPlayerState().seedTableA[2]);
		} else if (entry.paletteIndex == 7) {
			this.activeActor.leader = new LinkNode(this.activeActor);
			this.activeActor.leader.setSeed(PacketHandler.getPlayerState().seedTableC[2]);
		}

		this.activeActor.id = entry.actionIndex;
		((Actor) this.activeActor).x = entry.x;
		((Actor) this.activeActor).y = entry.y;
		((Actor) this.activeActor).tileX = this.activeActor
				.tileColumn(((Actor) this.activeActor).x);
		this.activeActor.tileY = this.activeActor
				.tileRow(((Actor) this.activeActor).y);
		Actor a1 = this.activeActor;
		Actor a2 = this.activeActor;
		Actor a3 = this.activeActor;
		short tileCol2 = PacketHandler.getScreenState().tileCol(
				((Actor) this.activeActor).tileX, this.activeActor.tileY);
		a3.minX = tileCol2;
		a2.targetX = tileCol2;
		a1.cellX = tileCol2;
		Actor a4 = this.activeActor;
		Actor a5 = this.activeActor;
		Actor a6 = this.activeActor;
		short tileRow = PacketHandler.getScreenState().tileRow(
				((Actor) this.activeActor).tileX, this.activeActor.tileY);
		a6.minY = tileRow;
		a5.targetY = tileRow;
		a4.cellY = tileRow;
		if (entry.actionMode == 0
				|| entry.actionMode == 1) {
			short targetRow = PacketHandler
					.getScreenState()
					.tileRow(
							this.activeActor
									.tileColumn(entry.actionWidth),
							this.activeActor
									.tileRow(entry.actionHeight));
			short targetCol = PacketHandler
					.getScreenState()
					.tileCol(
							this.activeActor
									.tileColumn(entry.actionWidth),
							this.activeActor
									.tileRow(entry.actionHeight));

			this.activeActor.tryMoveTo(targetRow, targetCol, true);
		}
		ActorManager.add((Actor) this.activeActor);
	}

	public final void render(Graphics g) {
		int index;
		int id;
		int i = 0;
		for (; i < pendingIds.size(); i++) {
			id = Integer.parseInt(pendingIds.elementAt(i).toString());
			index = id - GameCanvas.pageIndex;
			// 主角到达移动目标附近时进入下一阶段
			if (entries[index].actionIndex >= 0
					&& entries[index].actionCode == 100
					&& (entries[index].actionMode == 0 || entries[index].actionMode == 1)
					&& ((Actor) PacketHandler.getWorldState()).x <= entries[index].actionWidth + 10
					&& ((Actor) PacketHandler.getWorldState()).x >= entries[index].actionWidth - 10
					&& ((Actor) PacketHandler.getWorldState()).y <= entries[index].actionHeight + 10
					&& ((Actor) PacketHandler.getWorldState()).y >= entries[index].actionHeight - 10) {
				pendingIds.removeAllElements();
				GameCanvas.pageIndex = GameCanvas.pageIndex
						+ PacketHandler.getPlayerState().mapData[stage].length;
				stage++;
				PacketHandler.getPlayerState().loadPages((int) stage);
				break;
			}
			endTime = System.currentTimeMillis() - startTime;
			 
			if ((entries[index].seed + entries[index].reward) * 1000L <= endTime) {
				new StringBuffer().append("移除对象=").append(pendingIds.elementAt(i)).toString();
				if (id != 8 && id != 29 && id != 35) {
					if (id >= 63)
					{	
						PacketHandler.getPlayerState().changeState((byte) 14);
						PacketHandler.getScreenState().needsRefresh = true;
					}
					else
						pendingIds.removeElementAt(i--);
				} else {
					pendingIds.removeAllElements();
					GameCanvas.pageIndex = GameCanvas.pageIndex
							+ PacketHandler.getPlayerState().mapData[stage].length;
					stage++;
					PacketHandler.getPlayerState().loadPages((int) stage);
					break;
				}
			} else if (endTime >= entries[index].seed * 1000L
					&& (entries[index].seed + entries[index].reward) * 1000L > endTime
					&& entries[index].actionIndex < 0) {
				if (entries[index].flag > 0) {
					entries[index].cursor += 2;
				}
				this.entries[index].render(g);
			}
			if (stage == 4 && endTime >= 5000L) {
				pendingIds.removeAllElements();
				GameCanvas.pageIndex = GameCanvas.pageIndex
						+ PacketHandler.getPlayerState().mapData[stage].length;
				stage++;
				PacketHandler.getPlayerState().loadPages((int) stage);
				break;
			} else if (stage == 5) {
				if (endTime >= 8000L && endTime <= 18000L) {
					for (int i2 = 0; i2 < ActorManager.actors.size(); i2++) {
						Unit unit = (Unit) ActorManager.actors.elementAt(i2);
						if (((Actor) unit).role != 1 && unit.id != 5L && unit.id != 6L) {
							unit.setAction((byte) 4);
							if (unit.id == 100L && endTime / 1000L % 2L == 0L
									&& (endTime % 1000L == 0L)) {
								Overlay.playEffect(unit, 21, true);
							}
						}
						endTime = System.currentTimeMillis() - startTime;
					}
					if (endTime >= 12000L && tickCount % 5 == 0) {
						for (int i3 = 0; i3 < ActorManager.actors.size(); i3++) {
							Unit unit = (Unit) ActorManager.actors
									.elementAt(i3);
							if (((Actor) unit).role != 100 && unit.id != 2L
									&& unit.id != 5L
									&& unit.id != 6L
									&& unit.id != 55L
									&& ((Actor) unit).role != 1) {
								unit.setState((byte) 1);
								tickCount++;
								return;
							}
						}
					}
				} else if (endTime >= 21000L) {
					pendingIds.removeAllElements();
					GameCanvas.pageIndex = GameCanvas.pageIndex
							+ PacketHandler.getPlayerState().mapData[stage].length;
					stage++;
					PacketHandler.getPlayerState().loadPages((int) stage);
					break;
				}
			}
		}
		tickCount++;
		if (tickCount >= 10000) {
			tickCount = 0;
		}
	}
}
