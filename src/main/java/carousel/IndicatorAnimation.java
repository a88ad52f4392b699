package carousel;

/**
 * Style of a carousel's page indicator. THIN_WORM: thin dots, the current one stretched.
 */
public enum IndicatorAnimation {
    THIN_WORM
}
