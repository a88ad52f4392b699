package carousel;

/**
 * Where a carousel's items rest: at the start of the view, or centred in it.
 */
public enum CarouselOffset {
    START,
    CENTER
}
