package am.ostre;

public final class R {
    public static final class anim {
        public static final int left_to_right_enter=0x7f040000;
        public static final int left_to_right_exit=0x7f040001;
        public static final int right_to_left_enter=0x7f040002;
        public static final int right_to_left_exit=0x7f040003;
    }
    public static final class attr {
        public static final int extra_fields=0x7f010001;
        public static final int show_pictures=0x7f010000;
        public static final int confirm_logout=0x7f01000c;
        public static final int done_button_text=0x7f010004;
        public static final int fetch_user_info=0x7f01000d;
        public static final int login_text=0x7f01000e;
        public static final int logout_text=0x7f01000f;
        public static final int preset_size=0x7f010010;
        public static final int radius_in_meters=0x7f010008;
        public static final int results_limit=0x7f010009;
        public static final int multi_select=0x7f010007;
        public static final int search_text=0x7f01000a;
        public static final int show_search_box=0x7f01000b;
        public static final int show_title_bar=0x7f010002;
        public static final int title_text=0x7f010003;
        public static final int title_bar_background=0x7f010005;
        public static final int done_button_background=0x7f010006;
    }
    public static final class color {
        public static final int com_facebook_blue=0x7f080000;
        public static final int com_facebook_loginfragment_connected_shadow_color=0x7f080002;
        public static final int com_facebook_loginfragment_connected_text_color=0x7f080001;
        public static final int com_facebook_loginfragment_not_connected_text_color=0x7f080003;
        public static final int com_facebook_loginview_text_color=0x7f080004;
    }
    public static final class dimen {
        public static final int com_facebook_loginfragment_profile_picture_height=0x7f090001;
        public static final int com_facebook_loginfragment_profile_picture_width=0x7f090000;
        public static final int com_facebook_loginview_height=0x7f090007;
        public static final int com_facebook_loginview_padding_bottom=0x7f090005;
        public static final int com_facebook_loginview_padding_left=0x7f090002;
        public static final int com_facebook_loginview_padding_right=0x7f090003;
        public static final int com_facebook_loginview_padding_top=0x7f090004;
        public static final int com_facebook_loginview_text_size=0x7f090008;
        public static final int com_facebook_loginview_width=0x7f090006;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09000b;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09000a;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f090009;
        public static final int padding_large=0x7f09000e;
        public static final int padding_medium=0x7f09000d;
        public static final int padding_small=0x7f09000c;
    }
    public static final class drawable {
        public static final int action_bar_separator=0x7f020000;
        public static final int backsidebar=0x7f020001;
        public static final int backtomenu_pressed=0x7f020002;
        public static final int backtomenu_released=0x7f020003;
        public static final int beta=0x7f020004;
        public static final int bkg=0x7f020005;
        public static final int bkg_txt_comment=0x7f020006;
        public static final int border_background=0x7f020007;
        public static final int button=0x7f020008;
        public static final int button_menuback=0x7f020009;
        public static final int buttonorange=0x7f02000a;
        public static final int buttonred=0x7f02000b;
        public static final int camera=0x7f02000c;
        public static final int closemenu_pressed=0x7f02000d;
        public static final int closemenu_released=0x7f02000e;
        public static final int com_facebook_button_check=0x7f02000f;
        public static final int com_facebook_button_check_off=0x7f020010;
        public static final int com_facebook_button_check_on=0x7f020011;
        public static final int com_facebook_button_grey_focused=0x7f020012;
        public static final int com_facebook_button_grey_normal=0x7f020013;
        public static final int com_facebook_button_grey_pressed=0x7f020014;
        public static final int com_facebook_close=0x7f020015;
        public static final int com_facebook_icon=0x7f020016;
        public static final int com_facebook_list_divider=0x7f020017;
        public static final int com_facebook_list_section_header_background=0x7f020018;
        public static final int com_facebook_loginbutton_blue=0x7f020019;
        public static final int com_facebook_loginbutton_blue_focused=0x7f02001a;
        public static final int com_facebook_loginbutton_blue_normal=0x7f02001b;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f02001c;
        public static final int com_facebook_loginbutton_silver=0x7f02001d;
        public static final int com_facebook_loginfragment_background_gradient=0x7f02001e;
        public static final int com_facebook_logo=0x7f02001f;
        public static final int com_facebook_picker_item_background=0x7f020020;
        public static final int com_facebook_picker_list_focused=0x7f020021;
        public static final int com_facebook_picker_list_longpressed=0x7f020022;
        public static final int com_facebook_picker_list_pressed=0x7f020023;
        public static final int com_facebook_picker_list_selector=0x7f020024;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020025;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020026;
        public static final int com_facebook_picker_top_button=0x7f020027;
        public static final int com_facebook_place_default_icon=0x7f020028;
        public static final int com_facebook_profile_default_icon=0x7f020029;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f02002a;
        public static final int com_facebook_profile_picture_blank_square=0x7f02002b;
        public static final int com_facebook_top_background=0x7f02002c;
        public static final int com_facebook_top_button=0x7f02002d;
        public static final int comment=0x7f02002e;
        public static final int commentico=0x7f02002f;
        public static final int cornice=0x7f020030;
        public static final int drop_shadow=0x7f020031;
        public static final int hasostream=0x7f020032;
        public static final int head_publish_status_back=0x7f020033;
        public static final int head_publish_status_publish=0x7f020034;
        public static final int header=0x7f020035;
        public static final int header_logo=0x7f020036;
        public static final int headerlogo=0x7f020037;
        public static final int headprofilo=0x7f020038;
        public static final int ic_launcher=0x7f020039;
        public static final int img_loading_txt=0x7f02003a;
        public static final int img_profile_dummy=0x7f02003b;
        public static final int inviteaccepted=0x7f02003c;
        public static final int invited=0x7f02003d;
        public static final int like=0x7f02003e;
        public static final int liked=0x7f02003f;
        public static final int likeico=0x7f020040;
        public static final int logo=0x7f020041;
        public static final int menu=0x7f020042;
        public static final int menuitem_back=0x7f020043;
        public static final int msg_error=0x7f020044;
        public static final int msg_sending=0x7f020045;
        public static final int msg_sent=0x7f020046;
        public static final int not_ico=0x7f020047;
        public static final int notf_separator=0x7f020048;
        public static final int notificationicon_06=0x7f020049;
        public static final int notificicons=0x7f02004a;
        public static final int notificon=0x7f02004b;
        public static final int notificonshadow=0x7f02004c;
        public static final int nottab=0x7f02004d;
        public static final int nuvola=0x7f02004e;
        public static final int ostream_menu_titlebar_background=0x7f02004f;
        public static final int ostream_theme_titlebar_background=0x7f020050;
        public static final int razzo=0x7f020051;
        public static final int removeadsico=0x7f020052;
        public static final int rounder_corner_bottom=0x7f020053;
        public static final int rounder_corner_top=0x7f020054;
        public static final int sat_cam=0x7f020055;
        public static final int sat_loc=0x7f020056;
        public static final int sat_main=0x7f020057;
        public static final int sat_main_bkg=0x7f020058;
        public static final int sat_status=0x7f020059;
        public static final int separator=0x7f02005a;
        public static final int separatore_data=0x7f02005b;
        public static final int sfondocampotxt=0x7f02005c;
        public static final int share=0x7f02005d;
        public static final int sidebaricons_03=0x7f02005e;
        public static final int sidebaricons_06=0x7f02005f;
        public static final int sidebaricons_08=0x7f020060;
        public static final int sidebtn2=0x7f020061;
        public static final int sidebtnclk=0x7f020062;
        public static final int sideint=0x7f020063;
        public static final int sideint2=0x7f020064;
        public static final int sidenotif=0x7f020065;
        public static final int starred=0x7f020066;
        public static final int starredclk=0x7f020067;
        public static final int starsbackground=0x7f020068;
        public static final int startofill=0x7f020069;
        public static final int sync_not=0x7f02006a;
        public static final int syncronizedprofile=0x7f02006b;
        public static final int syncronizeprofile=0x7f02006c;
        public static final int watch=0x7f02006d;
        public static final int wizard11=0x7f02006e;
        public static final int wizard12=0x7f02006f;
        public static final int wizard13=0x7f020070;
    }
    public static final class id {
        public static final int about=0x7f06008e;
        public static final int actionList=0x7f060030;
        public static final int actorname=0x7f06006c;
        public static final int adsContainer=0x7f060020;
        public static final int attachment_background=0x7f060070;
        public static final int attachment_border=0x7f060071;
        public static final int attachment_container=0x7f060072;
        public static final int attachment_description=0x7f060075;
        public static final int attachment_media_small=0x7f060073;
        public static final int attachment_name=0x7f060074;
        public static final int attachment_photo_big=0x7f06006f;
        public static final int back=0x7f060034;
        public static final int body=0x7f060068;
        public static final int body_container=0x7f060067;
        public static final int button1=0x7f060045;
        public static final int checkbox=0x7f06003d;
        public static final int com_facebook_loginfragment_login_button=0x7f060007;
        public static final int com_facebook_loginfragment_logo_image=0x7f060005;
        public static final int com_facebook_loginfragment_profile_name=0x7f060006;
        public static final int com_facebook_picker_activity_circle=0x7f060004;
        public static final int com_facebook_picker_checkbox=0x7f060009;
        public static final int com_facebook_picker_checkbox_stub=0x7f06000d;
        public static final int com_facebook_picker_divider=0x7f060011;
        public static final int com_facebook_picker_done_button=0x7f060010;
        public static final int com_facebook_picker_image=0x7f06000a;
        public static final int com_facebook_picker_list_section_header=0x7f06000e;
        public static final int com_facebook_picker_list_view=0x7f060003;
        public static final int com_facebook_picker_profile_pic_stub=0x7f06000b;
        public static final int com_facebook_picker_row_activity_circle=0x7f060008;
        public static final int com_facebook_picker_title=0x7f06000c;
        public static final int com_facebook_picker_title_bar=0x7f060013;
        public static final int com_facebook_picker_title_bar_stub=0x7f060012;
        public static final int com_facebook_picker_top_bar=0x7f06000f;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f060014;
        public static final int commentSubmit=0x7f060025;
        public static final int comment_button=0x7f06007a;
        public static final int comment_writer=0x7f060021;
        public static final int comments_paginator_label=0x7f060027;
        public static final int comments_paginator_link=0x7f060028;
        public static final int container=0x7f06001f;
        public static final int date=0x7f06001a;
        public static final int editor_container=0x7f060023;
        public static final int feedContainer=0x7f060029;
        public static final int feedbackContainer=0x7f060076;
        public static final int friend_container=0x7f06003b;
        public static final int friendstitle=0x7f06004a;
        public static final int friendtitle_container=0x7f060049;
        public static final int grouptitle=0x7f06004f;
        public static final int grouptitle_container=0x7f06004e;
        public static final int inviteContainer=0x7f060032;
        public static final int inviteIntroContainer=0x7f06003e;
        public static final int inviteTextView1=0x7f060040;
        public static final int inviteTextView2=0x7f060041;
        public static final int inviteTextView3=0x7f060042;
        public static final int inviteTextView4=0x7f060043;
        public static final int inviteTextView5=0x7f060044;
        public static final int invite_friend_container=0x7f060039;
        public static final int large=0x7f060002;
        public static final int layout_patch=0x7f060080;
        public static final int likeActionLabel=0x7f06001e;
        public static final int likebutton=0x7f060077;
        public static final int likesSeparator=0x7f06001d;
        public static final int logo=0x7f060085;
        public static final int main=0x7f060081;
        public static final int main_content=0x7f060022;
        public static final int menu_item_last_update=0x7f060058;
        public static final int menu_item_name=0x7f060057;
        public static final int menu_item_pic=0x7f060056;
        public static final int menubutton=0x7f060084;
        public static final int menugroup_item_container=0x7f060055;
        public static final int message=0x7f06006e;
        public static final int more_friends_container=0x7f060046;
        public static final int more_groups_container=0x7f06004b;
        public static final int morefriends=0x7f060048;
        public static final int morefriendspic=0x7f060047;
        public static final int moregroups=0x7f06004d;
        public static final int moregroupspic=0x7f06004c;
        public static final int morepages=0x7f060052;
        public static final int morepagespic=0x7f060051;
        public static final int morestarred=0x7f06005a;
        public static final int morestarredpic=0x7f060059;
        public static final int name=0x7f060018;
        public static final int newsfeed=0x7f060061;
        public static final int newsfeed_container=0x7f06005f;
        public static final int newsfeed_pic=0x7f060060;
        public static final int normal=0x7f060001;
        public static final int notification_container=0x7f060066;
        public static final int notification_icon=0x7f060069;
        public static final int notificationalert=0x7f060087;
        public static final int notificationalertinfo=0x7f060089;
        public static final int numLikes=0x7f06001c;
        public static final int numcomments=0x7f060079;
        public static final int numlikes=0x7f060078;
        public static final int otherstitle=0x7f060050;
        public static final int pagestitle=0x7f060054;
        public static final int pagestitle_container=0x7f060053;
        public static final int photoContainer=0x7f06007f;
        public static final int photo_container=0x7f06006b;
        public static final int picker_subtitle=0x7f060016;
        public static final int post=0x7f060026;
        public static final int postContainer=0x7f06006d;
        public static final int profileDescription=0x7f06002e;
        public static final int profileImage=0x7f06002c;
        public static final int profileImageContainer=0x7f06002b;
        public static final int profileLabel=0x7f06002d;
        public static final int profileLabelContainer=0x7f06002a;
        public static final int progressbar=0x7f06008a;
        public static final int publish=0x7f060031;
        public static final int refresh=0x7f06008c;
        public static final int removeads=0x7f060064;
        public static final int removeads_container=0x7f060062;
        public static final int removeads_pic=0x7f060063;
        public static final int right=0x7f06007e;
        public static final int search=0x7f06008d;
        public static final int search_box=0x7f060015;
        public static final int sent_status=0x7f06001b;
        public static final int separator=0x7f060036;
        public static final int settings=0x7f06008f;
        public static final int share_button=0x7f06007b;
        public static final int small=0x7f060000;
        public static final int starContainer=0x7f060038;
        public static final int starSectionContainer=0x7f060037;
        public static final int staraction=0x7f06002f;
        public static final int starredtitle=0x7f06005c;
        public static final int starredtitle_container=0x7f06005b;
        public static final int status=0x7f06003c;
        public static final int streamupdateddate=0x7f060086;
        public static final int testo_prova=0x7f060082;
        public static final int text=0x7f060019;
        public static final int textField=0x7f060024;
        public static final int textView1=0x7f06003f;
        public static final int textView2=0x7f060065;
        public static final int title=0x7f060035;
        public static final int title_container=0x7f060033;
        public static final int titlebar=0x7f060083;
        public static final int toLabel=0x7f06007d;
        public static final int toLabelContainer=0x7f06007c;
        public static final int updatedtime=0x7f06006a;
        public static final int user_container=0x7f06005d;
        public static final int username=0x7f06005e;
        public static final int userpic=0x7f060017;
        public static final int userpic_container=0x7f06003a;
        public static final int wcicon=0x7f060088;
        public static final int welcomecontainer=0x7f06008b;
        public static final int webview=0x7f060090;
    }
    public static final class layout {
        public static final int com_facebook_friendpickerfragment=0x7f030000;
        public static final int com_facebook_loginfragment=0x7f030001;
        public static final int com_facebook_picker_activity_circle_row=0x7f030002;
        public static final int com_facebook_picker_checkbox=0x7f030003;
        public static final int com_facebook_picker_image=0x7f030004;
        public static final int com_facebook_picker_list_row=0x7f030005;
        public static final int com_facebook_picker_list_section_header=0x7f030006;
        public static final int com_facebook_picker_search_box=0x7f030007;
        public static final int com_facebook_picker_title_bar=0x7f030008;
        public static final int com_facebook_picker_title_bar_stub=0x7f030009;
        public static final int com_facebook_placepickerfragment=0x7f03000a;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03000b;
        public static final int comment_item=0x7f03000c;
        public static final int comment_listview=0x7f03000d;
        public static final int commentbox=0x7f03000e;
        public static final int comments_container_bottom=0x7f03000f;
        public static final int comments_container_top=0x7f030010;
        public static final int custom_list_activity_view=0x7f030011;
        public static final int feed=0x7f030012;
        public static final int invite=0x7f030013;
        public static final int invite_friend_item=0x7f030014;
        public static final int inviteintro=0x7f030015;
        public static final int menu_friends_top=0x7f030016;
        public static final int menu_friendssection_bottom=0x7f030017;
        public static final int menu_friendssection_top=0x7f030018;
        public static final int menu_groups_top=0x7f030019;
        public static final int menu_groupssection_bottom=0x7f03001a;
        public static final int menu_groupssection_top=0x7f03001b;
        public static final int menu_otherssection_top=0x7f03001c;
        public static final int menu_pages_top=0x7f03001d;
        public static final int menu_pagessection_bottom=0x7f03001e;
        public static final int menu_pagessection_top=0x7f03001f;
        public static final int menu_profile_item=0x7f030020;
        public static final int menu_synchronized_top=0x7f030021;
        public static final int menu_synchronizedsection_bottom=0x7f030022;
        public static final int menu_synchronizedsection_top=0x7f030023;
        public static final int menu_top=0x7f030024;
        public static final int mustupdate=0x7f030025;
        public static final int notificationitem=0x7f030026;
        public static final int ostream_listview=0x7f030027;
        public static final int photo=0x7f030028;
        public static final int postsingleitem=0x7f030029;
        public static final int publisher=0x7f03002a;
        public static final int show_post_patch=0x7f03002b;
        public static final int showcasestep1=0x7f03002c;
        public static final int showcasestep2=0x7f03002d;
        public static final int showcasestep3=0x7f03002e;
        public static final int showcasestep4=0x7f03002f;
        public static final int standard_feed=0x7f030030;
        public static final int test=0x7f030031;
        public static final int test_activity_2=0x7f030032;
        public static final int titlebar=0x7f030033;
        public static final int welcome=0x7f030034;
        public static final int activity_main=0x7f030035;
    }
    public static final class menu {
        public static final int basic=0x7f0b0000;
        public static final int extended=0x7f0b0001;
    }
    public static final class string {
        public static final int always_available=0x7f070016;
        public static final int always_available_text=0x7f070017;
        public static final int app_label=0x7f070011;
        public static final int app_name=0x7f07001a;
        public static final int com_facebook_choose_friends=0x7f07000f;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f070000;
        public static final int com_facebook_loginfragment_log_in_button=0x7f070008;
        public static final int com_facebook_loginfragment_logged_in=0x7f070009;
        public static final int com_facebook_loginfragment_not_logged_in=0x7f07000a;
        public static final int com_facebook_loginview_cancel_action=0x7f070006;
        public static final int com_facebook_loginview_log_in_button=0x7f070002;
        public static final int com_facebook_loginview_log_out_action=0x7f070005;
        public static final int com_facebook_loginview_log_out_button=0x7f070001;
        public static final int com_facebook_loginview_logged_in_as=0x7f070003;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f070004;
        public static final int com_facebook_logo_content_description=0x7f070007;
        public static final int com_facebook_nearby=0x7f070010;
        public static final int com_facebook_picker_done_button_text=0x7f07000e;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f07000c;
        public static final int com_facebook_placepicker_subtitle_format=0x7f07000b;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f07000d;
        public static final int data_error=0x7f07001b;
        public static final int data_error_text=0x7f070023;
        public static final int drop_problems=0x7f070018;
        public static final int drop_problems_text=0x7f070019;
        public static final int how_ostream_works=0x7f07002a;
        public static final int instantly_available=0x7f070014;
        public static final int instantly_available_text=0x7f070015;
        public static final int last_step=0x7f070029;
        public static final int login_in_ostream=0x7f070022;
        public static final int next_step=0x7f070028;
        public static final int notification_icon=0x7f07001f;
        public static final int ok=0x7f07002c;
        public static final int ok_got_it=0x7f070024;
        public static final int on_friends_groups_and_pages=0x7f070027;
        public static final int ostream_automatically_sync=0x7f070021;
        public static final int search_hint=0x7f070012;
        public static final int start_ostream=0x7f07001e;
        public static final int synchronization_means=0x7f070013;
        public static final int synchronized_feeds=0x7f070025;
        public static final int this_area_inform=0x7f07001d;
        public static final int watch=0x7f07001c;
        public static final int welcome_to=0x7f070020;
        public static final int while_signing_in=0x7f07002b;
        public static final int your_news_feed_and_your_notifications=0x7f070026;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style=0x7f0a0000;
        public static final int com_facebook_loginview_silver_style=0x7f0a0001;
        public static final int oStreamTheme=0x7f0a0003;
        public static final int oStreamThemeWindowTitleBackground=0x7f0a0002;
        public static final int AppTheme=0x7f0a0004;
    }
    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment = {
            0x7f010007
        };
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view = {
            0x7f01000c,
            0x7f01000d,
            0x7f01000e,
            0x7f01000f
        };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment = {
            0x7f010000,
            0x7f010001,
            0x7f010002,
            0x7f010003,
            0x7f010004,
            0x7f010005,
            0x7f010006
        };
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_place_picker_fragment = {
            0x7f010008,
            0x7f010009,
            0x7f01000a,
            0x7f01000b
        };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view = {
            0x7f010010
        };
        public static final int com_facebook_profile_picture_view_preset_size = 0;
    };
    public static final class xml {
        public static final int preferences=0x7f050000;
        public static final int searchable=0x7f050001;
    }
}
