package game.elements;

/**
 * Something that lies in the scene to be eaten or carried.
 */
public class Food extends SceneElement {

    public enum Type {
        NOTHING, BEER, BEER_EMPTY, BURGER, GLASS, MEDIKIT, DOLAR
    }

    private Type type = Type.NOTHING;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
