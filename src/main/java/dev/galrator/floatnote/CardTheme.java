/*
 * Defines visual themes for a card and paints each one as axis-aligned rectangles sent to a
 * QuadSink, centred on the origin. paint draws the background at z 0, then theme bands at z .001
 * and .002, then the border frame at .003 from inside paintDetails, so layers are separated by
 * small z offsets. Colours are packed ARGB ints whose alpha is the caller's alpha scaled by a
 * per-layer opacity. High-contrast mode uses a near-black background, white or grey text, details
 * at 40% opacity and an accent-coloured border.
 */
package dev.galrator.floatnote;

import java.util.Locale;

enum CardTheme {
    CLASSIC("Clásico", "Fondo grafito con cabecera y borde de la plataforma."),
    GLASS("Cristal", "Panel azul translúcido con un reflejo amplio y bordes blancos."),
    NEON("Neón", "Negro intenso con marcos luminosos, magenta y cian."),
    PARCHMENT("Pergamino", "Papel cálido con marco de tinta y adornos dorados."),
    GALAXY("Galaxia", "Violeta profundo con bandas luminosas y estrellas."),
    FOREST("Bosque", "Verde oscuro, madera y pequeños detalles de hojas."),
    EMBER("Brasas", "Rojo volcánico con franjas de fuego y chispas."),
    OCEAN("Océano", "Azul marino con olas turquesa y burbujas."),
    ARCADE("Arcade", "Panel retro con píxeles magenta y cian."),
    SNOW("Nieve", "Fondo blanco helado, tinta azul y copos de nieve.");

    /**
     * Display name and description per theme; the drawing code does not read them.
     */
    final String label;
    final String description;

    CardTheme(String label, String description) {
        this.label = label;
        this.description = description;
    }

    static CardTheme parse(String value) {
        try {
            // Trimmed and matched case-insensitively, so " glass " gives GLASS; null or an unknown
            // name falls back to CLASSIC.
            return value == null ? CLASSIC : valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return CLASSIC;
        }
    }

    CardTheme next() {
        // Cycles in declaration order and wraps from SNOW back to CLASSIC.
        return values()[(ordinal() + 1) % values().length];
    }

    int textColor(int alpha, boolean highContrast) {
        // The alpha is shifted into the top byte unmasked, so it must be 0 to 255. PARCHMENT and
        // SNOW have light backgrounds and get dark ink unless high contrast is on.
        return alpha << 24 | (this == PARCHMENT && !highContrast ? 0x302517
                : this == SNOW && !highContrast ? 0x173750 : 0xFFFFFF);
    }

    int subduedTextColor(int alpha, boolean highContrast) {
        return alpha << 24 | (!highContrast && this == PARCHMENT ? 0x6B543A
                : !highContrast && this == SNOW ? 0x476B83 : 0xAAB3C3);
    }

    int accentTextColor(int accent, int alpha, boolean highContrast) {
        // On the light themes each accent channel is scaled to 40% with truncating integer
        // division: 0xFF8040 becomes 0x663319.
        if (!highContrast && (this == PARCHMENT || this == SNOW)) {
            int r = (accent >> 16 & 255) * 40 / 100;
            int g = (accent >> 8 & 255) * 40 / 100;
            int b = (accent & 255) * 40 / 100;
            return alpha << 24 | r << 16 | g << 8 | b;
        }
        // Otherwise the accent's own alpha bits are dropped and replaced by the given alpha.
        return alpha << 24 | accent & 0xFFFFFF;
    }

    void paint(QuadSink q, float width, float height, int accent, int alpha, boolean highContrast,
            boolean donationGlow) {
        // Background is drawn first; paintDetails ends with the outline, so these two calls
        // produce the whole card.
        paintBackground(q, width, height, alpha, highContrast);
        paintDetails(q, width, height, accent, alpha, highContrast, donationGlow);
    }

    void paintBackground(QuadSink q, float width, float height, int alpha, boolean highContrast) {
        // Bounds centre the card on the origin, so width and height are full extents.
        float left = -width / 2.0F;
        float right = width / 2.0F;
        float bottom = -height / 2.0F;
        float top = height / 2.0F;

        int background = highContrast ? 0x050505 : switch (this) {
            case CLASSIC -> 0x161A20;
            case GLASS -> 0x123B55;
            case NEON -> 0x07050E;
            case PARCHMENT -> 0xF4E4BE;
            case GALAXY -> 0x21113D;
            case FOREST -> 0x10271A;
            case EMBER -> 0x2B0A0D;
            case OCEAN -> 0x092B44;
            case ARCADE -> 0x130D29;
            case SNOW -> 0xEAF7FF;
        };
        // Background opacity multiplies the caller's alpha; high contrast uses a near-black base
        // at .98 for every theme.
        double opacity = highContrast ? .98D : switch (this) {
            case CLASSIC -> .88D;
            case GLASS -> .87D;
            case NEON -> .97D;
            case PARCHMENT -> .98D;
            case GALAXY -> .96D;
            case FOREST -> .95D;
            case EMBER -> .97D;
            case OCEAN -> .95D;
            case ARCADE -> .97D;
            case SNOW -> .98D;
        };
        // One full-card quad at z 0 carries the base colour.
        q.draw(left, bottom, right, top, 0F, color(background, alpha, opacity));
    }

    void paintDetails(QuadSink q, float width, float height, int accent, int alpha, boolean highContrast,
            boolean donationGlow) {
        float left = -width / 2.0F;
        float right = width / 2.0F;
        float bottom = -height / 2.0F;
        float top = height / 2.0F;
        // edge is the border thickness; bands inset by it sit inside the outline frame.
        float edge = edge(width, height);
        // In high contrast every decorative opacity below is scaled to 40%, while the background
        // and border are not.
        double detail = highContrast ? .4D : 1D;

        switch (this) {
            case CLASSIC -> {
                // A header band over the top quarter and an accent stripe down the left side,
                // reaching 5.5% of the width from the left edge.
                q.draw(left + edge, top - height * .25F, right - edge, top - edge, .001F,
                        color(0x4D5969, alpha, .48D * detail));
                q.draw(left + edge, bottom + edge, left + width * .055F, top - edge, .002F,
                        color(accent, alpha, .30D * detail));
            }
            // A light header over the top 30%, a bright left stripe and a thin bar across the
            // lower 10 to 14% of the height.
            case GLASS -> {
                q.draw(left + edge, top - height * .30F, right - edge, top - edge, .001F,
                        color(0xA7E7FF, alpha, .42D * detail));
                q.draw(left + edge, bottom + edge, left + width * .07F, top - edge, .002F,
                        color(0xE8FCFF, alpha, .54D * detail));
                q.draw(left + width * .10F, bottom + height * .10F, right - width * .10F,
                        bottom + height * .14F, .002F, color(0x8BDDF7, alpha, .52D * detail));
            }
            case NEON -> {
                q.draw(left + edge, bottom + edge, right - edge, bottom + edge * 2.2F, .002F,
                        color(0xFF44DC, alpha, .64D * detail));
                q.draw(left + edge, top - height * .17F, right - edge, top - edge, .002F,
                        color(0x14E7FA, alpha, .30D * detail));
                q.draw(right - width * .12F, bottom + edge, right - edge, bottom + height * .18F, .002F,
                        color(0x14E7FA, alpha, .88D * detail));
            }
            case PARCHMENT -> {
                q.draw(left + edge, top - height * .24F, right - edge, top - edge, .001F,
                        color(0xC69F60, alpha, .47D * detail));
                // An inner frame inset 1.6 border widths, at least .002 thick, runs inside the
                // outer outline.
                frame(q, left + edge * 1.6F, bottom + edge * 1.6F, right - edge * 1.6F,
                        top - edge * 1.6F, Math.max(width * .005F, .002F), .002F,
                        color(0x8A6842, alpha, .83D * detail));
                q.draw(right - width * .10F, top - height * .18F, right - width * .06F,
                        top - height * .10F, .002F, color(0x8D663B, alpha, .75D * detail));
            }
            case GALAXY -> {
                q.draw(left + edge, bottom + edge, left + width * .30F, top - edge, .001F,
                        color(0x8A43CA, alpha, .52D * detail));
                q.draw(left + width * .30F, top - height * .24F, right - edge, top - edge, .001F,
                        color(0x784AAE, alpha, .42D * detail));
                // Stars are squares of side star, at least .005, placed by their lower-left corner
                // at fixed fractions of the card.
                float star = Math.max(.005F, width * .011F);
                q.draw(right - width * .12F, top - height * .20F, right - width * .12F + star,
                        top - height * .20F + star, .002F, color(0xF5E8FF, alpha, .95D * detail));
                q.draw(left + width * .13F, bottom + height * .28F, left + width * .13F + star,
                        bottom + height * .28F + star, .002F, color(0xB9D9FF, alpha, .85D * detail));
                q.draw(right - width * .27F, bottom + height * .22F, right - width * .27F + star,
                        bottom + height * .22F + star, .002F, color(0xE4CAFF, alpha, .85D * detail));
            }
            case FOREST -> {
                q.draw(left + edge, top - height * .27F, right - edge, top - edge, .001F,
                        color(0x4A8447, alpha, .55D * detail));
                q.draw(left + edge, bottom + edge, left + width * .065F, top - edge, .002F,
                        color(0xB58B52, alpha, .80D * detail));
                q.draw(right - width * .14F, top - height * .21F, right - width * .09F,
                        top - height * .13F, .002F, color(0x95D36C, alpha, .90D * detail));
            }
            // A band over the bottom 24%, a strip along the top 15% and one square of side spark.
            case EMBER -> {
                q.draw(left + edge, bottom + edge, right - edge, bottom + height * .24F, .001F,
                        color(0xEB4E18, alpha, .58D * detail));
                q.draw(left + edge, top - height * .15F, right - edge, top - edge, .002F,
                        color(0xFFB13D, alpha, .65D * detail));
                float spark = Math.max(.005F, width * .014F);
                q.draw(right - width * .16F, top - height * .34F, right - width * .16F + spark,
                        top - height * .34F + spark, .002F, color(0xFFDB80, alpha, .92D * detail));
            }
            case OCEAN -> {
                q.draw(left + edge, top - height * .28F, right - edge, top - edge, .001F,
                        color(0x36C5DE, alpha, .40D * detail));
                q.draw(left + edge, bottom + height * .13F, right - edge, bottom + height * .19F, .002F,
                        color(0x6AE0E8, alpha, .65D * detail));
                q.draw(left + width * .13F, bottom + height * .27F, left + width * .16F,
                        bottom + height * .34F, .002F, color(0xB7F9F7, alpha, .76D * detail));
            }
            case ARCADE -> {
                q.draw(left + edge, top - height * .18F, right - edge, top - edge, .001F,
                        color(0xF12CBB, alpha, .58D * detail));
                q.draw(left + edge, bottom + edge, left + width * .07F, top - edge, .002F,
                        color(0x21DCEA, alpha, .82D * detail));
                // Pixel squares measure 2.5% of the width, never below .008.
                float pixel = Math.max(.008F, width * .025F);
                q.draw(right - width * .13F, bottom + height * .19F,
                        right - width * .13F + pixel, bottom + height * .19F + pixel, .002F,
                        color(0xF12CBB, alpha, .95D * detail));
                q.draw(right - width * .20F, bottom + height * .26F,
                        right - width * .20F + pixel, bottom + height * .26F + pixel, .002F,
                        color(0x21DCEA, alpha, .95D * detail));
            }
            // A top band, a bottom strip over the lowest 10% and one square of side flake.
            case SNOW -> {
                q.draw(left + edge, top - height * .27F, right - edge, top - edge, .001F,
                        color(0x80CAE9, alpha, .56D * detail));
                q.draw(left + edge, bottom + edge, right - edge, bottom + height * .10F, .002F,
                        color(0xBCDFF1, alpha, .63D * detail));
                float flake = Math.max(.006F, width * .018F);
                q.draw(right - width * .13F, top - height * .20F, right - width * .13F + flake,
                        top - height * .20F + flake, .002F, color(0xFFFFFF, alpha, .90D * detail));
            }
        }
        // The outline is drawn last, on the highest z layer.
        paintOutline(q, width, height, accent, alpha, highContrast, donationGlow);
    }

    void paintOutline(QuadSink q, float width, float height, int accent, int alpha,
            boolean highContrast, boolean donationGlow) {
        float left = -width / 2.0F;
        float right = width / 2.0F;
        float bottom = -height / 2.0F;
        float top = height / 2.0F;
        float edge = edge(width, height);
        // CLASSIC, GLASS and NEON have no signature colour and fall through to the accent.
        int signature = switch (this) {
            case PARCHMENT -> 0x694833;
            case GALAXY -> 0xAA68DD;
            case FOREST -> 0xA27B43;
            case EMBER -> 0xFC6D24;
            case OCEAN -> 0x4ACBDE;
            case ARCADE -> 0xF12CBB;
            case SNOW -> 0x4A9FCD;
            default -> accent;
        };
        // A donation glow or high contrast always borders in the accent; opacity 1 keeps the
        // caller's alpha unchanged.
        int border = color(donationGlow || highContrast ? accent : signature, alpha, 1D);
        frame(q, left, bottom, right, top, edge, .003F, border);
    }

    private float edge(float width, float height) {
        float fraction = switch (this) {
            case GLASS -> .014F;
            case SNOW -> .018F;
            case CLASSIC -> .020F;
            case PARCHMENT -> .022F;
            case OCEAN -> .021F;
            case FOREST -> .025F;
            case NEON -> .026F;
            case ARCADE -> .024F;
            case GALAXY -> .023F;
            case EMBER -> .028F;
        };
        // Border thickness is the theme's fraction of the width, capped at 5.5% of the height and
        // never below .002: CLASSIC at width 2 gives .04 when height is 1, but .0275 when height
        // is .5.
        return Math.max(.002F, Math.min(width * fraction, height * .055F));
    }

    /**
     * Draws a border of thickness edge just inside the rectangle l, b, r, t.
     */
    private static void frame(QuadSink q, float l, float b, float r, float t, float edge, float z,
            int color) {
        q.draw(l, t - edge, r, t, z, color);
        q.draw(l, b, r, b + edge, z, color);
        // Side bars span only between the top and bottom bars, so no corner is covered twice and
        // translucent corners are not blended twice.
        q.draw(l, b + edge, l + edge, t - edge, z, color);
        q.draw(r - edge, b + edge, r, t - edge, z, color);
    }

    private static int color(int rgb, int alpha, double opacity) {
        // Alpha is alpha times opacity, rounded and clamped to 0..255, and the RGB is masked to 24
        // bits: alpha 200 at .88 gives 176.
        return Math.max(0, Math.min(255, (int) Math.round(alpha * opacity))) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Receives one rectangle in card-plane coordinates, a small z offset for layering and a packed
     * ARGB colour.
     */
    @FunctionalInterface
    interface QuadSink {
        void draw(float left, float bottom, float right, float top, float z, int color);
    }

}
