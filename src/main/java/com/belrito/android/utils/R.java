package com.belrito.android.utils;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        /** Color value for triangle
        <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
        "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
        "<code>#<i>aarrggbb</i></code>".
    <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", "<code>#<i>argb</i></code>",
        "<code>#<i>rrggbb</i></code>", or "<code>#<i>aarrggbb</i></code>".
<p>This is a private symbol.</p>
          @attr name com.belrito.android.utils:tr_color
        */
        public static final int tr_color=0x7f030114;
        /** Triangle direction
<p>May be an enumeration value, from the following list:
<ol>
<li><code>up</code> </li>
<li><code>right</code> </li>
<li><code>down</code> </li>
<li><code>left</code> </li>
</ol>
<p>Must be a string value, using '\' to escape characters, such as "\n" or "\u1234".
<p>This is a private symbol.</p>
          @attr name com.belrito.android.utils:tr_direction
        */
        public static final int tr_direction=0x7f030115;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0700e5;
    }
    public static final class id {
        public static final int down=0x7f080095;
        public static final int left=0x7f0800c5;
        public static final int right=0x7f080111;
        public static final int up=0x7f08015d;
    }
    public static final class string {
        public static final int app_name=0x7f0e0047;
    }
    public static final class style {
        /** The application theme. */
        public static final int AppTheme=0x7f0f0005;
    }
    public static final class styleable {
        /** Attributes that can be used with a TriangleView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #TriangleView_tr_color com.belrito.android.utils:tr_color}</code></td><td>Color value for triangle</td></tr>
           <tr><td><code>{@link #TriangleView_tr_direction com.belrito.android.utils:tr_direction}</code></td><td>Triangle direction</td></tr>
           </table>
           @see #TriangleView_tr_color
           @see #TriangleView_tr_direction
         */
        public static final int[] TriangleView = {
            0x7f030114, 0x7f030115
        };
        /**
          <p>This symbol is the offset where the {@link com.belrito.android.utils.R.attr#tr_color}
          attribute's value can be found in the {@link #TriangleView} array.


          <p>May be a color value, in the form of "<code>#<i>rgb</i></code>",
          "<code>#<i>argb</i></code>", "<code>#<i>rrggbb</i></code>", or
          "<code>#<i>aarrggbb</i></code>".
      <p>Must be a color value, in the form of "<code>#<i>rgb</i></code>", "<code>#<i>argb</i></code>",
          "<code>#<i>rrggbb</i></code>", or "<code>#<i>aarrggbb</i></code>".
      @attr name com.belrito.android.utils:tr_color
        */
        public static final int TriangleView_tr_color = 0;
        /**
          <p>This symbol is the offset where the {@link com.belrito.android.utils.R.attr#tr_direction}
          attribute's value can be found in the {@link #TriangleView} array.


          <p>May be an enumeration value, from the following list:
      <ol>
      <li><code>up</code> </li>
      <li><code>right</code> </li>
      <li><code>down</code> </li>
      <li><code>left</code> </li>
      </ol>
      <p>Must be a string value, using '\' to escape characters, such as "\n" or "\u1234".
      @attr name com.belrito.android.utils:tr_direction
        */
        public static final int TriangleView_tr_direction = 1;
    };
}
