package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int ambientEnabled = 2130968626;
    public static int backgroundColor = 2130968651;
    public static int cameraBearing = 2130968726;
    public static int cameraMaxZoomPreference = 2130968727;
    public static int cameraMinZoomPreference = 2130968728;
    public static int cameraTargetLat = 2130968729;
    public static int cameraTargetLng = 2130968730;
    public static int cameraTilt = 2130968731;
    public static int cameraZoom = 2130968732;
    public static int latLngBoundsNorthEastLatitude = 2130969185;
    public static int latLngBoundsNorthEastLongitude = 2130969186;
    public static int latLngBoundsSouthWestLatitude = 2130969187;
    public static int latLngBoundsSouthWestLongitude = 2130969188;
    public static int liteMode = 2130969284;
    public static int mapColorScheme = 2130969289;
    public static int mapId = 2130969290;
    public static int mapType = 2130969291;
    public static int uiCompass = 2130969824;
    public static int uiMapToolbar = 2130969825;
    public static int uiRotateGestures = 2130969826;
    public static int uiScrollGestures = 2130969827;
    public static int uiScrollGesturesDuringRotateOrZoom = 2130969828;
    public static int uiTiltGestures = 2130969829;
    public static int uiZoomControls = 2130969830;
    public static int uiZoomGestures = 2130969831;
    public static int useViewLifecycle = 2130969837;
    public static int zOrderOnTop = 2130969871;
  }

  public static final class id {
    private id() {}

    public static int dark = 2131362081;
    public static int follow_system = 2131362336;
    public static int hybrid = 2131362409;
    public static int light = 2131362636;
    public static int none = 2131363044;
    public static int normal = 2131363045;
    public static int satellite = 2131363226;
    public static int terrain = 2131363433;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] MapAttrs = {
      2130968626, 2130968651, 2130968726, 2130968727, 2130968728,
      2130968729, 2130968730, 2130968731, 2130968732, 2130969185,
      2130969186, 2130969187, 2130969188, 2130969284, 2130969289,
      2130969290, 2130969291, 2130969824, 2130969825, 2130969826,
      2130969827, 2130969828, 2130969829, 2130969830, 2130969831,
      2130969837, 2130969871
    };
    public static int MapAttrs_ambientEnabled = 0;
    public static int MapAttrs_backgroundColor = 1;
    public static int MapAttrs_cameraBearing = 2;
    public static int MapAttrs_cameraMaxZoomPreference = 3;
    public static int MapAttrs_cameraMinZoomPreference = 4;
    public static int MapAttrs_cameraTargetLat = 5;
    public static int MapAttrs_cameraTargetLng = 6;
    public static int MapAttrs_cameraTilt = 7;
    public static int MapAttrs_cameraZoom = 8;
    public static int MapAttrs_latLngBoundsNorthEastLatitude = 9;
    public static int MapAttrs_latLngBoundsNorthEastLongitude = 10;
    public static int MapAttrs_latLngBoundsSouthWestLatitude = 11;
    public static int MapAttrs_latLngBoundsSouthWestLongitude = 12;
    public static int MapAttrs_liteMode = 13;
    public static int MapAttrs_mapColorScheme = 14;
    public static int MapAttrs_mapId = 15;
    public static int MapAttrs_mapType = 16;
    public static int MapAttrs_uiCompass = 17;
    public static int MapAttrs_uiMapToolbar = 18;
    public static int MapAttrs_uiRotateGestures = 19;
    public static int MapAttrs_uiScrollGestures = 20;
    public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
    public static int MapAttrs_uiTiltGestures = 22;
    public static int MapAttrs_uiZoomControls = 23;
    public static int MapAttrs_uiZoomGestures = 24;
    public static int MapAttrs_useViewLifecycle = 25;
    public static int MapAttrs_zOrderOnTop = 26;
  }
}
