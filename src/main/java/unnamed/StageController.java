/*
 * Runs a timed, scripted sequence of Stage entries. triggerEntry applies entries to the hero or to
 * other actors and queues their ids in pendingIds. render is called each frame with a Graphics; it
 * walks that queue, draws entries whose time window is open, drops expired ones and decides when
 * to move to the next stage. Queued ids are absolute, and each is turned into an entries index by
 * subtracting GameCanvas.pageIndex. Every elapsedMillis value is measured from startTime, so the
 * caller sets startTime before triggering.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageController {
	
	// 等待处理的条目编号列表
	public static Vector pendingIds = new Vector();
	// 当前阶段，每推进一次加一
	public static byte stage;

	/**
	 * Holds the last Sprite that applyEntry created; existing actors that get updated are not
	 * stored here.
	 */
	public Unit activeActor; // 新建的角色
	public Stage[] entries; // 各条目的数据
	public long elapsedMillis; // 自 startTime 起经过的毫秒数
	public long startTime; // 计时起点
	public int tickCount = 0; // 计数器，到 10000 时归零

	/**
	 * Every slot starts null and must be filled before triggerEntry or render reads it.
	 */
	public StageController(byte count, boolean flag) {
		entries = new Stage[count];
	}

	// 触发指定条目，并沿 nextEntryId 指向的后续条目继续
	public final void triggerEntry(int index, int offset) {
		// Ends the chain when the index leaves the array, which also stops the recursion below, or
		// when the entry's rank is not zero.
		if (index < 0 || index >= entries.length
				|| entries[index].rank != 0) {
			return;
		}
		elapsedMillis = System.currentTimeMillis() - startTime;
		byte nextEntryId = entries[index].nextEntryId; // 后续条目的编号，-1 表示没有
		byte actorId = entries[index].actorId;

		if (nextEntryId != -1) {
			// A linked pair is handled only when the linked entry also has rank zero; otherwise
			// nothing is applied or queued.
			if (entries[nextEntryId - offset].rank == 0) {
				if (actorId >= 0) {
					// Both entries are applied only if the first entry has an actor, whatever the
					// linked entry's actorId is.
					applyEntry(entries[index]);
					applyEntry(entries[nextEntryId - offset]);
				}
				// The linked entry is queued by its raw nextEntryId, not by an index, so render
				// can subtract the page offset from both alike.
				pendingIds.addElement(Integer.toString(entries[index].id));
				pendingIds.addElement(Integer.toString(nextEntryId));
				// Follows the chain two entries at a time; a nextEntryId of -1 gives -1 - offset,
				// which is out of range for any offset of zero or more.
				triggerEntry(entries[nextEntryId - offset].nextEntryId - offset, offset);
				return;
			}
		} else {
			if (actorId >= 0) {
				applyEntry(entries[index]);
			}
			pendingIds.addElement(Integer.toString(entries[index].id));
		}
	}

	/**
	 * Action code 100 drives the hero. Any other code updates an actor already in ActorManager
	 * with the entry's actorId, or else creates a new Sprite.
	 */
	private void applyEntry(Stage entry) {
		if (entry.actionCode == 100) {
			if (stage > 0) {
				if (PacketHandler.getHero() != null) {
					if (entry.actionMode == 0 || entry.actionMode == 1) {
						PacketHandler.getHero().id = 100L;
						// Moves the walk target by the hero's pixel-to-anchor difference. For
						// example, walkToX 200, x 180 and anchorX 9 give a target anchor X of 29.
						int targetAnchorX = entry.walkToX
								- PacketHandler.getHero().x
								+ PacketHandler.getHero().anchorX;
						int targetAnchorY = entry.walkToY
								- PacketHandler.getHero().y
								+ PacketHandler.getHero().anchorY;
						short routeTileCol = PacketHandler.getMap().tileCol(targetAnchorX,
								targetAnchorY);
						short routeTileRow = PacketHandler.getMap().tileRow(targetAnchorX,
								targetAnchorY);
						// tryMoveTo takes the row first, then the column.
						PacketHandler.getHero().tryMoveTo(routeTileRow, routeTileCol, true);
					}
					PacketHandler.getHero().setAction(entry.actorAction); // 设置动作和方向
					PacketHandler.getHero().setDirection(entry.actorDirection);
				}
			} else {
				// At stage 0 the hero is placed directly, its map cells are taken from its current
				// anchor, and it is added to ActorManager.
				PacketHandler.getHero().setAction(entry.actorAction);
				PacketHandler.getHero().setDirection(entry.actorDirection);
				PacketHandler.getHero().x = entry.x;
				PacketHandler.getHero().y = entry.y;
				PacketHandler.getHero().id = 100L;
				PacketHandler.getMap().clearTransient();
				short tileCol2 = PacketHandler.getMap().tileCol(PacketHandler.getHero().anchorX,
						PacketHandler.getHero().anchorY);
				PacketHandler.getHero().lastCellX = tileCol2;
				PacketHandler.getHero().targetX = tileCol2;
				PacketHandler.getHero().cellX = tileCol2;
				short tileRow = PacketHandler.getMap().tileRow(PacketHandler.getHero().anchorX,
						PacketHandler.getHero().anchorY);
				PacketHandler.getHero().lastCellY = tileRow;
				PacketHandler.getHero().targetY = tileRow;
				PacketHandler.getHero().cellY = tileRow;
				ActorManager.add(PacketHandler.getHero());
			}
			// Actor 101 gives the hero a LinkNode seeded from seedTableB[0]. Any other actor
			// clears the link and resets the action to 0, which overrides the action set from the
			// entry above.
			if (entry.actorId == 101) {
				PacketHandler.getHero().leader = new LinkNode(PacketHandler.getHero());
				PacketHandler.getHero().leader.setSeed(PacketHandler.getCanvas().seedTableB[0]);
				return;
			}
			PacketHandler.getHero().leader = null;
			PacketHandler.getHero().mirrored = false;
			PacketHandler.getHero().setAction((byte) 0);
			return;
		}
		// From stage 1 on, an actor with the entry's id is reused; at stage 0 a new Sprite is
		// always built.
		if (stage > 0) {
			// 场景中已有该角色时直接更新它
			for (int i = 0; i < ActorManager.actors.size(); i++) {
				Unit unit1;
				if ((unit1 = (Unit) ActorManager.actors.elementAt(i)).id == entry.actorId) {
					
					unit1.setAction(entry.actorAction);
					unit1.setDirection(entry.actorDirection);
					unit1.applyPalette(PacketHandler.getCanvas().seedTableD[entry.paletteIndex]);
					
					// Only palettes 2 and 7 attach a LinkNode; any other palette leaves the unit's
					// existing leader as it was.
					if (entry.paletteIndex == 2) {
						unit1.leader = new LinkNode(unit1);
						unit1.leader.setSeed(PacketHandler.getCanvas().seedTableA[2]);
					} else if (entry.paletteIndex == 7) {
						unit1.leader = new LinkNode(unit1);
						unit1.leader.setSeed(PacketHandler.getCanvas().seedTableC[2]);
					}
					unit1.x = entry.x;
					unit1.y = entry.y;
					// The anchor is recomputed from the new pixel position before the map cell is
					// looked up from it.
					unit1.anchorX = unit1.tileColumn(unit1.x);
					unit1.anchorY = unit1.tileRow(unit1.y);
					short tileCol2 = PacketHandler.getMap().tileCol(unit1.anchorX, unit1.anchorY);
					// The last, target and current cells are all set to the same cell, so the unit
					// stands still at its new place until tryMoveTo sets a new target.
					unit1.lastCellX = tileCol2;
					unit1.targetX = tileCol2;
					unit1.cellX = tileCol2;
					short tileRow = PacketHandler.getMap().tileRow(unit1.anchorX, unit1.anchorY);
					unit1.lastCellY = tileRow;
					unit1.targetY = tileRow;
					unit1.cellY = tileRow;
					ActorManager.actors.setElementAt(unit1, i);
					StringBuffer sb = new StringBuffer("id=");
					sb.append(entry.id).toString();
					sb = new StringBuffer("type=");
					sb.append(entry.actionMode).toString();
					// Modes 0 and 1 then walk the unit to walkTo; the point is converted with the
					// unit's own tile methods and then with the map lookup.
					if (entry.actionMode == 0
							|| entry.actionMode == 1) {
						unit1.tryMoveTo(
								PacketHandler
										.getMap()
										.tileRow(
												unit1
														.tileColumn(entry.walkToX),
												unit1
														.tileRow(entry.walkToY)),
								PacketHandler
										.getMap()
										.tileCol(
												unit1
														.tileColumn(entry.walkToX),
												unit1
														.tileRow(entry.walkToY)),
								true);
					}
					return;
				}
			}
		}
		// 角色不存在时新建
		this.activeActor = new Sprite();
		this.activeActor.setAction(entry.actorAction);
		this.activeActor.setDirection(entry.actorDirection);
		this.activeActor.applyPalette(PacketHandler.getCanvas().seedTableD[entry.paletteIndex]);
		this.activeActor.userName = "";
		if (entry.paletteIndex == 2) {
			this.activeActor.leader = new LinkNode(this.activeActor);
			this.activeActor.leader.setSeed(PacketHandler.getCanvas().seedTableA[2]);
		} else if (entry.paletteIndex == 7) {
			this.activeActor.leader = new LinkNode(this.activeActor);
			this.activeActor.leader.setSeed(PacketHandler.getCanvas().seedTableC[2]);
		}

		// The new sprite is added to ActorManager only after its id, position, cells and optional
		// walk target are all set.
		this.activeActor.id = entry.actorId;
		this.activeActor.x = entry.x;
		this.activeActor.y = entry.y;
		this.activeActor.anchorX = this.activeActor
				.tileColumn(this.activeActor.x);
		this.activeActor.anchorY = this.activeActor
				.tileRow(this.activeActor.y);
		short tileCol2 = PacketHandler.getMap().tileCol(
				this.activeActor.anchorX, this.activeActor.anchorY);
		this.activeActor.lastCellX = tileCol2;
		this.activeActor.targetX = tileCol2;
		this.activeActor.cellX = tileCol2;
		short tileRow = PacketHandler.getMap().tileRow(
				this.activeActor.anchorX, this.activeActor.anchorY);
		this.activeActor.lastCellY = tileRow;
		this.activeActor.targetY = tileRow;
		this.activeActor.cellY = tileRow;
		if (entry.actionMode == 0
				|| entry.actionMode == 1) {
			short targetRow = PacketHandler
					.getMap()
					.tileRow(
							this.activeActor
									.tileColumn(entry.walkToX),
							this.activeActor
									.tileRow(entry.walkToY));
			short targetCol = PacketHandler
					.getMap()
					.tileCol(
							this.activeActor
									.tileColumn(entry.walkToX),
							this.activeActor
									.tileRow(entry.walkToY));

			this.activeActor.tryMoveTo(targetRow, targetCol, true);
		}
		ActorManager.add(this.activeActor);
	}

	/**
	 * Each pass may move to the next stage at most once, because every stage change clears the
	 * queue and breaks out of the loop.
	 */
	public final void render(Graphics g) {
		int index;
		int id;
		int i = 0;
		for (; i < pendingIds.size(); i++) {
			id = Integer.parseInt(pendingIds.elementAt(i).toString());
			// Works only while pageIndex is the offset that was used when the id was queued.
			index = id - GameCanvas.pageIndex;
			// 主角到达移动目标附近时进入下一阶段
			if (entries[index].actorId >= 0
					&& entries[index].actionCode == 100
					&& (entries[index].actionMode == 0 || entries[index].actionMode == 1)
					&& PacketHandler.getHero().x <= entries[index].walkToX + 10
					&& PacketHandler.getHero().x >= entries[index].walkToX - 10
					&& PacketHandler.getHero().y <= entries[index].walkToY + 10
					&& PacketHandler.getHero().y >= entries[index].walkToY - 10) {
				// Advancing adds the current stage's mapData length to pageIndex. For example,
				// pageIndex 0 and 12 entries give pageIndex 12 and stage 1, so id 12 then maps to
				// index 0.
				pendingIds.removeAllElements();
				GameCanvas.pageIndex = GameCanvas.pageIndex
						+ PacketHandler.getCanvas().mapData[stage].length;
				stage++;
				PacketHandler.getCanvas().loadPages(stage);
				break;
			}
			elapsedMillis = System.currentTimeMillis() - startTime;
			 
			// An entry expires at (start + duration) seconds; start 3 and duration 2 expire at
			// 5000 ms.
			if ((entries[index].startSeconds + entries[index].durationSeconds) * 1000L <= elapsedMillis) {
				new StringBuffer().append("移除对象=").append(pendingIds.elementAt(i)).toString();
				// Expiry of id 8, 29 or 35 ends the stage. An expired id of 63 or above switches
				// the canvas to state 14, refreshes the map and stays queued. Any other expired id
				// is removed, and i-- makes the loop revisit the element that shifted into its
				// slot.
				if (id != 8 && id != 29 && id != 35) {
					if (id >= 63)
					{	
						PacketHandler.getCanvas().changeState((byte) 14);
						PacketHandler.getMap().needsRefresh = true;
					}
					else
						pendingIds.removeElementAt(i--);
				} else {
					pendingIds.removeAllElements();
					GameCanvas.pageIndex = GameCanvas.pageIndex
							+ PacketHandler.getCanvas().mapData[stage].length;
					stage++;
					PacketHandler.getCanvas().loadPages(stage);
					break;
				}
			} else if (elapsedMillis >= entries[index].startSeconds * 1000L
					&& (entries[index].startSeconds + entries[index].durationSeconds) * 1000L > elapsedMillis
					&& entries[index].actorId < 0) {
				// A positive flag moves the entry's cursor forward by 2 on each frame in which it
				// is drawn.
				if (entries[index].flag > 0) {
					entries[index].cursor += 2;
				}
				this.entries[index].render(g);
			}
			// These stage timers sit inside the queue loop, so they are checked only while
			// pendingIds holds at least one id.
			if (stage == 4 && elapsedMillis >= 5000L) {
				pendingIds.removeAllElements();
				GameCanvas.pageIndex = GameCanvas.pageIndex
						+ PacketHandler.getCanvas().mapData[stage].length;
				stage++;
				PacketHandler.getCanvas().loadPages(stage);
				break;
			} else if (stage == 5) {
				// Between 8 and 18 s, every actor except role 1 and ids 5 and 6 gets action 4.
				// From 18 to 21 s nothing happens; at 21 s the stage advances.
				if (elapsedMillis >= 8000L && elapsedMillis <= 18000L) {
					for (int i2 = 0; i2 < ActorManager.actors.size(); i2++) {
						Unit unit = (Unit) ActorManager.actors.elementAt(i2);
						if (unit.role != 1 && unit.id != 5L && unit.id != 6L) {
							// The hero's effect 21 plays only when the refreshed time is an exact
							// even-second multiple of 1000 ms, so on most frames it is skipped.
							unit.setAction((byte) 4);
							if (unit.id == 100L && elapsedMillis / 1000L % 2L == 0L
									&& (elapsedMillis % 1000L == 0L)) {
								Overlay.playEffect(unit, 21, true);
							}
						}
						elapsedMillis = System.currentTimeMillis() - startTime;
					}
					// From 12 s, on ticks that are a multiple of 5, the first actor not excluded
					// gets state 1. The increment makes tickCount leave the multiple, so at most
					// one actor changes every five frames.
					if (elapsedMillis >= 12000L && tickCount % 5 == 0) {
						for (int i3 = 0; i3 < ActorManager.actors.size(); i3++) {
							Unit unit = (Unit) ActorManager.actors
									.elementAt(i3);
							if (unit.role != 100 && unit.id != 2L
									&& unit.id != 5L
									&& unit.id != 6L
									&& unit.id != 55L
									&& unit.role != 1) {
								unit.setState((byte) 1);
								tickCount++;
								// This return skips the wrap check at the end, which the single
								// increment here cannot push past 10000 by more than one.
								return;
							}
						}
					}
				} else if (elapsedMillis >= 21000L) {
					pendingIds.removeAllElements();
					GameCanvas.pageIndex = GameCanvas.pageIndex
							+ PacketHandler.getCanvas().mapData[stage].length;
					stage++;
					PacketHandler.getCanvas().loadPages(stage);
					break;
				}
			}
		}
		// The count wraps from 9999 back to 0.
		tickCount++;
		if (tickCount >= 10000) {
			tickCount = 0;
		}
	}
}
