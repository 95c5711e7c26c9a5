package game;

/**
 * An object drawn together with the SceneElement it is attached to. A negative priority is drawn
 * under the element, zero or more over it.
 */
public interface RenderableObject {

    void render();

    int getRenderPrio();

    void setRenderPrio(int prio);
}
