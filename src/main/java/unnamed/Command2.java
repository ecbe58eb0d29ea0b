package unnamed;

public interface Command2 {

	public void handle(Form2 screen);

	public Command2 next();

	public void cancel();
}
