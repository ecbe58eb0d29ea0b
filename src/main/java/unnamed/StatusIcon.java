/*
 * A team-3 Unit built from a DataReader record and registered with ActorManager when its cell is
 * free. It is drawn with two randomly jittering sprites and a coloured name label, and tick keeps
 * its map cell marked. pickTimer counts up each tick, and canPickUp stays false for a while after
 * reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon extends Unit {

    public int color=0xffffff;
    private byte pickTimer=-108;
    
    public StatusIcon() {
        team=3;
    }    
    public final void readFrom(DataReader input)
    {
        try
        {        
            // The stream holds the fields in this order: a byte id, two ints narrowed to short,
            // then the name, palette and hex colour strings.
            id=input.readByte();
            sceneCol=(short)input.readInt();
            sceneRow=(short)input.readInt();
                                                
            userName=input.readString();    
            applyPalette(input.readString());
            color=Integer.parseInt(input.readString(), 16);            
            
            // If the cell is taken, the icon is neither marked on the map nor added.
            if (this.canPlaceAt(sceneCol, sceneRow)) {
                PacketHandler.getMap().setMarked(this.cellX, this.cellY, true);
                ActorManager.add(this);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    public final void draw(Graphics g) {
        super.draw(g);
        
        // Fresh random offsets are drawn on every frame, so the sprites jitter.
        GameCanvas.sharedPainter.drawSprite(g, 336,getX()+GameUtil.randomInt(10),getY()-10+GameUtil.randomInt(5), 0);
        GameCanvas.sharedPainter.drawSprite(g, 337,getX()+GameUtil.randomInt(10),getY()-12+GameUtil.randomInt(5), 0);
    }   

    public final void drawValue(Graphics g) {        
        Painter.drawText(g, userName,getX(),getY()-40,0,color,Graphics.HCENTER|Graphics.TOP);
    }     
    public final void tick() { 
        // From its starting value of -108, one tick makes it -107, which is pickable; at 127 it
        // wraps back to -108.
        pickTimer++;
        if (pickTimer == 127) {
            pickTimer=-108;
        }
        PacketHandler.getMap().setMarked(this.cellX, this.cellY, true);        
    }
    
    public final void reset() {
        // From -128 it takes 21 ticks to pass -108, so canPickUp stays false until then.
        pickTimer = -128;
    }
    
    public final boolean canPickUp() {
        return (pickTimer > -108);
    }     
}
