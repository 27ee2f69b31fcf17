/**
 * The list of enemies, projectiles, effects and popups: add appends.
 */
public final class EntityList extends ItemList {
}
