/*
 * Describes an icon font for the Iconics library, where each LexoIcon constant maps a name such as
 * lex_A to a character drawn from the asset fonts/lexo.ttf. The provider builds its name list and
 * character map by walking LexoIcon.values(), and looks icons up by enum name. The Typeface is
 * loaded once into a static cache, and each icon reaches the provider through one lazily created
 * shared instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class LexoIconProvider implements ITypeface {
    /**
     * Shared by all instances and stays null until a load succeeds, so a failed load is tried
     * again on the next call.
     */
    public static Typeface cachedTypeface;

    @Override
    public String getFontName() {
        return "ABCFontLexo";
    }

    @Override
    public IIcon getIcon(String iconKey) {
        // Key must match a constant name exactly, e.g. "lex_A"; Enum.valueOf throws
        // IllegalArgumentException for an unknown key and NullPointerException for null.
        return LexoIcon.valueOf(iconKey);
    }

    @Override
    public Collection getIcons() {
        // Holds enum names in declaration order, from lex_0 to lex_z.
        Collection iconKeys = new LinkedList();
        for (LexoIcon icon : LexoIcon.values()) {
            iconKeys.add(icon.name());
        }
        return iconKeys;
    }

    @Override
    public String getMappingPrefix() {
        return "lex";
    }

    @Override
    public Typeface getTypeface(Context context) {
        // Reads the app's assets only while the cache is empty; later calls reuse the cached
        // Typeface and ignore context.
        if (cachedTypeface == null) try {
            cachedTypeface = Typeface.createFromAsset(context
                .getAssets(), "fonts/lexo.ttf");
        } catch (Exception e) {
            // A failed load yields null and leaves the cache empty.
            return null;
        }
        return cachedTypeface;
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // Built anew on each call, with 62 entries such as "lex_A" -> 'A'.
        HashMap<String, Character> characters = new HashMap<>();
        for (LexoIcon icon : LexoIcon.values()) {
            characters.put(icon.name(), icon.character);
        }
        return characters;
    }

    @Override
    public int getIconCount() {
        return LexoIcon.values().length;
    }

    @Override
    public String getVersion() {
        // These metadata getters all return empty strings.
        return "";
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    /**
     * Each constant's character is the last character of its name, e.g. lex_7 -> '7'.
     */
    public enum LexoIcon implements IIcon {
        lex_0('0'),
        lex_1('1'),
        lex_2('2'),
        lex_3('3'),
        lex_4('4'),
        lex_5('5'),
        lex_6('6'),
        lex_7('7'),
        lex_8('8'),
        lex_9('9'),
        lex_A('A'),
        lex_B('B'),
        lex_C('C'),
        lex_D('D'),
        lex_E('E'),
        lex_F('F'),
        lex_G('G'),
        lex_H('H'),
        lex_I('I'),
        lex_J('J'),
        lex_K('K'),
        lex_L('L'),
        lex_M('M'),
        lex_N('N'),
        lex_O('O'),
        lex_P('P'),
        lex_Q('Q'),
        lex_R('R'),
        lex_S('S'),
        lex_T('T'),
        lex_U('U'),
        lex_V('V'),
        lex_W('W'),
        lex_X('X'),
        lex_Y('Y'),
        lex_Z('Z'),
        lex_a('a'),
        lex_b('b'),
        lex_c('c'),
        lex_d('d'),
        lex_e('e'),
        lex_f('f'),
        lex_g('g'),
        lex_h('h'),
        lex_i('i'),
        lex_j('j'),
        lex_k('k'),
        lex_l('l'),
        lex_m('m'),
        lex_n('n'),
        lex_o('o'),
        lex_p('p'),
        lex_q('q'),
        lex_r('r'),
        lex_s('s'),
        lex_t('t'),
        lex_u('u'),
        lex_v('v'),
        lex_w('w'),
        lex_x('x'),
        lex_y('y'),
        lex_z('z');

        /**
         * Filled by the first getTypeface call on any constant, then returned for every constant.
         */
        public static ITypeface sharedProvider;
        public char character;

        LexoIcon(char character) {
            this.character = character;
        }

        /**
         * Lists the same 62 constants in declaration order in a new array on each call.
         */
        public static LexoIcon[] allConstants() {
            return new LexoIcon[]{
                lex_0, lex_1, lex_2, lex_3, lex_4, lex_5, lex_6, lex_7, lex_8, lex_9, lex_A, lex_B, lex_C, lex_D, lex_E, lex_F, lex_G, lex_H, lex_I, lex_J, lex_K, lex_L, lex_M, lex_N, lex_O, lex_P, lex_Q, lex_R, lex_S, lex_T, lex_U, lex_V, lex_W, lex_X, lex_Y, lex_Z, lex_a, lex_b, lex_c, lex_d, lex_e, lex_f, lex_g, lex_h, lex_i, lex_j, lex_k, lex_l, lex_m, lex_n, lex_o, lex_p, lex_q, lex_r, lex_s, lex_t, lex_u, lex_v, lex_w, lex_x, lex_y, lex_z
            };
        }

        @Override
        public char getCharacter() {
            return this.character;
        }

        @Override
        public String getFormattedName() {
            // Wraps the name in braces, e.g. lex_A -> "{lex_A}".
            return new StringBuilder().append("{").append(name()).append("}").toString();
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public ITypeface getTypeface() {
            // Created on first call; since the font cache is static, any provider instance serves
            // the same Typeface.
            if (sharedProvider == null) {
                sharedProvider = new LexoIconProvider();
            }
            return sharedProvider;
        }
    }
}
