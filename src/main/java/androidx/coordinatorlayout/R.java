package androidx.coordinatorlayout;

public final class R {
  private R() {}
  
  public static final class attr {
    public static final int coordinatorLayoutStyle = 2130968789;
    
    public static final int keylines = 2130968954;
    
    public static final int layout_anchor = 2130968962;
    
    public static final int layout_anchorGravity = 2130968963;
    
    public static final int layout_behavior = 2130968964;
    
    public static final int layout_dodgeInsetEdges = 2130969013;
    
    public static final int layout_insetEdge = 2130969023;
    
    public static final int layout_keyline = 2130969024;
    
    public static final int statusBarBackground = 2130969219;
    
    private attr() {}
  }
  
  public static final class id {
    public static final int bottom = 2131361886;
    
    public static final int end = 2131361984;
    
    public static final int left = 2131362052;
    
    public static final int none = 2131362085;
    
    public static final int right = 2131362120;
    
    public static final int start = 2131362173;
    
    public static final int top = 2131362223;
    
    private id() {}
  }
  
  public static final class style {
    public static final int Widget_Support_CoordinatorLayout = 2131952118;
    
    private style() {}
  }
  
  public static final class styleable {
    public static final int[] CoordinatorLayout;
    
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
    
    public static final int[] CoordinatorLayout_Layout;
    
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    
    public static final int CoordinatorLayout_Layout_layout_behavior = 3;
    
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    
    public static final int CoordinatorLayout_Layout_layout_keyline = 6;
    
    public static final int CoordinatorLayout_keylines = 0;
    
    public static final int CoordinatorLayout_statusBarBackground = 1;
    
    static {
      CoordinatorLayout = new int[] { 2130968954, 2130969219 };
      CoordinatorLayout_Layout = new int[] { 16842931, 2130968962, 2130968963, 2130968964, 2130969013, 2130969023, 2130969024 };
    }
    
    private styleable() {}
  }
}
