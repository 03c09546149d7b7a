package dalrodor.player;

public interface Callback {
    void onUpdate();
}
