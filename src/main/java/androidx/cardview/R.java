package androidx.cardview;

public final class R {
   private R() {
   }

   public static final class attr {
      public static final int cardBackgroundColor = 2130968705;
      public static final int cardCornerRadius = 2130968706;
      public static final int cardElevation = 2130968707;
      public static final int cardMaxElevation = 2130968708;
      public static final int cardPreventCornerOverlap = 2130968709;
      public static final int cardUseCompatPadding = 2130968710;
      public static final int cardViewStyle = 2130968711;
      public static final int contentPadding = 2130968784;
      public static final int contentPaddingBottom = 2130968785;
      public static final int contentPaddingLeft = 2130968786;
      public static final int contentPaddingRight = 2130968787;
      public static final int contentPaddingTop = 2130968788;

      private attr() {
      }
   }

   public static final class color {
      public static final int cardview_dark_background = 2131099727;
      public static final int cardview_light_background = 2131099728;
      public static final int cardview_shadow_end_color = 2131099729;
      public static final int cardview_shadow_start_color = 2131099730;

      private color() {
      }
   }

   public static final class dimen {
      public static final int cardview_compat_inset_shadow = 2131165317;
      public static final int cardview_default_elevation = 2131165318;
      public static final int cardview_default_radius = 2131165319;

      private dimen() {
      }
   }

   public static final class style {
      public static final int Base_CardView = 2131951662;
      public static final int CardView = 2131951847;
      public static final int CardView_Dark = 2131951848;
      public static final int CardView_Light = 2131951849;

      private style() {
      }
   }

   public static final class styleable {
      public static final int CardView_android_minHeight = 1;
      public static final int CardView_android_minWidth = 0;
      public static final int CardView_cardBackgroundColor = 2;
      public static final int CardView_cardCornerRadius = 3;
      public static final int CardView_cardElevation = 4;
      public static final int CardView_cardMaxElevation = 5;
      public static final int CardView_cardPreventCornerOverlap = 6;
      public static final int CardView_cardUseCompatPadding = 7;
      public static final int CardView_contentPadding = 8;
      public static final int CardView_contentPaddingBottom = 9;
      public static final int CardView_contentPaddingLeft = 10;
      public static final int CardView_contentPaddingRight = 11;
      public static final int CardView_contentPaddingTop = 12;
      public static final int[] CardView = new int[]{16843071, 16843072, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788};

      private styleable() {
      }
   }
}
