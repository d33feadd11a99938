/*
 * Holds integer view id constants, one public static final int per name, listed in strictly
 * ascending numeric order from 2131230730 to 2131231158. Because each is a compile-time constant
 * with a literal initializer, javac copies the value into every class that reads it. A changed
 * value therefore reaches a caller only after that caller is recompiled. The class has no methods,
 * and the code shown never creates an instance.
 */
package app.ids;

/**
 * final prevents subclassing. Because no constructor is declared, the default public one still
 * exists.
 */
public final class ViewIds {

    /**
     * The first twenty-one constants, action0 through add, take consecutive values 2131230730 to
     * 2131230750 with no gap.
     */
    public static final int action0 = 2131230730;

    public static final int action_bar = 2131230731;

    public static final int action_bar_activity_content = 2131230732;

    public static final int action_bar_container = 2131230733;

    public static final int action_bar_root = 2131230734;

    public static final int action_bar_spinner = 2131230735;

    public static final int action_bar_subtitle = 2131230736;

    public static final int action_bar_title = 2131230737;

    public static final int action_container = 2131230738;

    public static final int action_context_bar = 2131230739;

    public static final int action_divider = 2131230740;

    public static final int action_image = 2131230741;

    public static final int action_menu_divider = 2131230742;

    public static final int action_menu_presenter = 2131230743;

    public static final int action_mode_bar = 2131230744;

    public static final int action_mode_bar_stub = 2131230745;

    public static final int action_mode_close_button = 2131230746;

    public static final int action_text = 2131230747;

    public static final int actions = 2131230748;

    public static final int activity_chooser_view_content = 2131230749;

    public static final int add = 2131230750;


    /**
     * From here on the sequence skips values: add is 2131230750 and alertTitle is 2131230752. Code
     * must not derive one id from another by adding an offset.
     */
    public static final int alertTitle = 2131230752;


    public static final int async = 2131230755;

    public static final int auto = 2131230756;


    public static final int blocking = 2131230759;

    public static final int bottom = 2131230760;


    public static final int buttonPanel = 2131230830;

    /**
     * A lone semicolon in a class body is an empty declaration and declares nothing. The same
     * holds for the two later ones.
     */
    ;

    public static final int cancel_action = 2131230833;


    public static final int center = 2131230837;


    public static final int checkbox = 2131230840;

    public static final int chronometer = 2131230841;


    public static final int container = 2131230847;


    public static final int contentPanel = 2131230865;


    public static final int coordinator = 2131230867;

    public static final int custom = 2131230868;

    public static final int customPanel = 2131230869;


    public static final int decor_content_parent = 2131230873;

    public static final int default_activity_button = 2131230874;


    public static final int design_bottom_sheet = 2131230876;

    public static final int design_menu_item_action_area = 2131230877;

    public static final int design_menu_item_action_area_stub = 2131230878;

    public static final int design_menu_item_text = 2131230879;

    public static final int design_navigation_view = 2131230880;


    public static final int edit_query = 2131230887;

    public static final int end = 2131230888;

    public static final int end_padder = 2131230889;


    public static final int expand_activities_button = 2131230914;

    public static final int expanded_menu = 2131230915;


    public static final int fill = 2131230917;


    public static final int fixed = 2131230925;


    public static final int forever = 2131230932;


    public static final int ghost_view = 2131230934;


    public static final int home = 2131230940;


    public static final int icon = 2131230942;

    public static final int icon_group = 2131230943;


    public static final int image = 2131230945;


    public static final int info = 2131230957;

    public static final int italic = 2131230958;

    public static final int item_touch_helper_previous_elevation = 2131230959;

    public static final int largeLabel = 2131230961;


    public static final int left = 2131230963;


    public static final int line1 = 2131230965;

    public static final int line3 = 2131230966;

    public static final int listMode = 2131230967;

    public static final int list_item = 2131230968;


    public static final int masked = 2131230978;

    public static final int media_actions = 2131230984;

    public static final int message = 2131230985;


    public static final int mini = 2131230987;


    public static final int multiply = 2131230991;

    public static final int navigation_header_container = 2131230992;


    public static final int none = 2131230994;

    public static final int normal = 2131230995;

    public static final int notification_background = 2131230996;

    public static final int notification_main_column = 2131230997;

    public static final int notification_main_column_container = 2131230998;


    public static final int parallax = 2131231004;

    public static final int parentPanel = 2131231005;

    public static final int parent_matrix = 2131231006;


    public static final int pin = 2131231008;


    public static final int progress_circular = 2131231011;

    public static final int progress_horizontal = 2131231012;

    public static final int progressbar = 2131231014;

    public static final int radio = 2131231015;

    public static final int right = 2131231024;

    public static final int right_icon = 2131231026;

    public static final int right_side = 2131231027;


    public static final int save_image_matrix = 2131231032;

    public static final int save_non_transition_alpha = 2131231033;

    public static final int save_scale_type = 2131231034;

    public static final int screen = 2131231035;

    ;

    /**
     * scrollIndicatorDown through search_voice_btn form a consecutive run of fourteen values,
     * 2131231037 to 2131231050.
     */
    public static final int scrollIndicatorDown = 2131231037;

    public static final int scrollIndicatorUp = 2131231038;

    public static final int scrollView = 2131231039;

    public static final int scrollable = 2131231040;

    public static final int search_badge = 2131231041;

    public static final int search_bar = 2131231042;

    public static final int search_button = 2131231043;

    public static final int search_close_btn = 2131231044;

    public static final int search_edit_frame = 2131231045;

    public static final int search_go_btn = 2131231046;

    public static final int search_mag_icon = 2131231047;

    public static final int search_plate = 2131231048;

    public static final int search_src_text = 2131231049;

    public static final int search_voice_btn = 2131231050;

    public static final int select_dialog_listview = 2131231053;


    public static final int shortcut = 2131231055;

    ;

    public static final int smallLabel = 2131231063;

    public static final int snackbar_action = 2131231064;

    public static final int snackbar_text = 2131231065;


    public static final int spacer = 2131231068;

    public static final int split_action_bar = 2131231070;

    public static final int src_atop = 2131231071;

    public static final int src_in = 2131231072;

    public static final int src_over = 2131231073;

    public static final int start = 2131231074;

    public static final int status_bar_latest_event_content = 2131231075;


    public static final int submenuarrow = 2131231077;

    public static final int submit_area = 2131231078;


    public static final int tabMode = 2131231090;


    public static final int text = 2131231098;

    public static final int text2 = 2131231100;

    public static final int textSpacerNoButtons = 2131231101;

    public static final int textSpacerNoTitle = 2131231102;


    public static final int text_input_password_toggle = 2131231110;

    public static final int textinput_counter = 2131231117;

    public static final int textinput_error = 2131231118;

    public static final int time = 2131231121;

    public static final int title = 2131231123;

    public static final int titleDividerNoCustom = 2131231124;

    public static final int title_template = 2131231125;

    public static final int toolbar = 2131231129;

    public static final int top = 2131231130;

    public static final int topPanel = 2131231132;

    public static final int touch_outside = 2131231134;

    /**
     * The five transition_ constants are consecutive, 2131231135 to 2131231139.
     */
    public static final int transition_current_scene = 2131231135;

    public static final int transition_layout_save = 2131231136;

    public static final int transition_position = 2131231137;

    public static final int transition_scene_layoutid_cache = 2131231138;

    public static final int transition_transform = 2131231139;


    public static final int uniform = 2131231141;


    public static final int up = 2131231143;


    /**
     * All values above are distinct, so they can serve as separate case labels in one switch.
     */
    public static final int view_offset_helper = 2131231151;

    public static final int visible = 2131231154;

    public static final int webview_help = 2131231155;

    public static final int wrap_content = 2131231158;

}
