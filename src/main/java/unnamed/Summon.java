/*
 * A summoned actor whose sprite either follows an owner actor (kind 1) or stands on a map cell
 * (kind 0). read takes sprite data from a DataReader and builds the SpriteActor view. It then
 * registers the summon in ActorManager.summons, replacing the entry found by indexOfSummon or
 * appending it. paint advances and draws that view.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Summon extends Actor {

   public Actor owner;
   public byte mode;
   public SpriteActor view;
   public long ownerId;
   public byte kind;

   public final void read(DataReader reader) {
      try {
         if(this.kind == 1) {
            // Kind 1 needs an owner that was resolved at construction and is visible; otherwise
            // nothing is read, created or registered.
            if(this.owner != null && this.owner.visible) {
               int spriteId = reader.readInt();
               this.view = new SpriteActor(this.owner, spriteId, false);
               int index = ActorManager.indexOfSummon(this);
               if(index >= 0) {
                  ActorManager.summons.setElementAt(this, index);
               } else {
                  ActorManager.summons.addElement(this);
               }

               // Gives the owner a back-reference to this summon.
               this.owner.summon = this;
            }

         } else {
            if(this.kind == 0) {
               int placeX = reader.readInt();
               int placeY = reader.readInt();
               int spriteId = reader.readInt();
               this.view = new SpriteActor(placeX, placeY, spriteId, false);
               // Snaps the read position to its map cell: the cell is found from the view's
               // coordinates, then the view is moved to that cell's screen position.
               this.cellX = PacketHandler.getMap().findCellX(this.view.x, this.view.y);
               this.cellY = PacketHandler.getMap().findCellY(this.view.x, this.view.y);
               this.view.x = PacketHandler.getMap().cellToScreenX(this.cellX, this.cellY);
               this.view.y = PacketHandler.getMap().cellToScreenY(this.cellX, this.cellY);
               int index = ActorManager.indexOfSummon(this);
               if(index < 0) {
                  ActorManager.summons.addElement(this);
               } else {
                  ActorManager.summons.setElementAt(this, index);
               }
            }

         }
      } catch (IOException e) {
         // Read errors are printed and swallowed; if one occurs before registration, the summon is
         // not added.
         e.printStackTrace();
      }
   }

   public final void paint(Graphics graphics) {
      if(this.view != null) {
         // The animation steps once per paint, before drawing.
         this.view.advance();
         this.view.render(graphics);
      }
   }

   public Summon(long ownerId, long id, byte kind, byte mode) {
      this.kind = kind;
      this.team = 6;
      this.id = id;
      this.ownerId = ownerId;
      // The owner is looked up only here, so it must already be known to ActorManager for a kind 1
      // read to attach.
      this.owner = ActorManager.findById(ownerId);
      this.mode = mode;
   }

   /**
    * Without an owner id the owner stays null, so a kind 1 read does nothing.
    */
   public Summon(long id, byte kind) {
      this.kind = kind;
      this.team = 6;
      this.id = id;
   }
}
