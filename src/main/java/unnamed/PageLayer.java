package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PageLayer extends Actor {

   public Actor owner;
   public byte mode;
   public SpriteActor view;
   public long pageId;
   public byte kind;

   public final void read(DataReader reader) {
      try {
         if(this.kind == 1) {
            if(this.owner != null && this.owner.visible) {
               int spriteId = reader.readInt();
               this.view = new SpriteActor(this.owner, spriteId, false);
               int index = ActorManager.indexOfActor(this);
               if(index >= 0) {
                  ActorManager.summons.setElementAt(this, index);
               } else {
                  ActorManager.summons.addElement(this);
               }

               this.owner.summon = this;
            }

         } else {
            if(this.kind == 0) {
               int first = reader.readInt();
               int second = reader.readInt();
               int third = reader.readInt();
               this.view = new SpriteActor(first, second, third, false);
               this.cellX = PacketHandler.getScreenState().findCellX(this.view.x, this.view.y);
               this.cellY = PacketHandler.getScreenState().findCellY(this.view.x, this.view.y);
               this.view.x = PacketHandler.getScreenState().cellToScreenX(this.cellX, this.cellY);
               this.view.y = PacketHandler.getScreenState().cellToScreenY(this.cellX, this.cellY);
               int index = ActorManager.indexOfActor(this);
               if(index < 0) {
                  ActorManager.summons.addElement(this);
               } else {
                  ActorManager.summons.setElementAt(this, index);
               }
            }

         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void paint(Graphics graphics) {
      if(this.view != null) {
         this.view.advance();
         this.view.render(graphics);
      }
   }

   public PageLayer(long pageId, long updateTimer, byte kind, byte mode) {
      this.kind = kind;
      this.team = 6;
      this.id = updateTimer;
      this.pageId = pageId;
      this.owner = ActorManager.findById(pageId);
      this.mode = mode;
   }

   public PageLayer(long updateTimer, byte kind) {
      this.kind = kind;
      this.team = 6;
      this.id = updateTimer;
   }
}
