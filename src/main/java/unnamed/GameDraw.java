package unnamed;

// Painter 的另一个名字：GameUtil 从它继承
public class GameDraw extends Painter {
}
