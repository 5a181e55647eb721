package com.weltavia.chooseyourpath;

public final class R {
    public static final class anim {
        /** 消失
         */
        public static final int disappear=0x7f040000;
        /** 下から広がる
         */
        public static final int grow_from_bottom=0x7f040001;
        /** 左下から右上へ
         */
        public static final int grow_from_bottomleft_to_topright=0x7f040002;
        /** 右下から左上へ
         */
        public static final int grow_from_bottomright_to_topleft=0x7f040003;
        /** 上から広がる
         */
        public static final int grow_from_top=0x7f040004;
        /** 左上から右下へ
         */
        public static final int grow_from_topleft_to_bottomright=0x7f040005;
        /** 右上から左下へ
         */
        public static final int grow_from_topright_to_bottomleft=0x7f040006;
        public static final int layout_animation_row_left_slide=0x7f040007;
        public static final int layout_animation_row_right_slide=0x7f040008;
        /** 下からポン
         */
        public static final int pump_bottom=0x7f040009;
        /** 上からポン
         */
        public static final int pump_top=0x7f04000a;
        /** 左からプッシュ in　
         */
        public static final int push_left_in=0x7f04000b;
        /** 左からプッシュ out
         */
        public static final int push_left_out=0x7f04000c;
        /** 下からシュリンク
         */
        public static final int shrink_from_bottom=0x7f04000d;
        /** 左下から右上へ
         */
        public static final int shrink_from_bottomleft_to_topright=0x7f04000e;
        /** 右下から左上へ
         */
        public static final int shrink_from_bottomright_to_topleft=0x7f04000f;
        /** 上からシュリンク
         */
        public static final int shrink_from_top=0x7f040010;
        /** 左上から右下へ
         */
        public static final int shrink_from_topleft_to_bottomright=0x7f040011;
        /** 右上から左下へ
         */
        public static final int shrink_from_topright_to_bottomleft=0x7f040012;
        public static final int slide_left=0x7f040013;
        public static final int slide_right=0x7f040014;
    }
    public static final class array {
        public static final int colors=0x7f050000;
        public static final int colors_values=0x7f050001;
    }
    public static final class attr {
        /** Background color for the ad container.
         */
        public static final int backgroundColor=0x7f010000;
        /** Primary text color.
         */
        public static final int primaryTextColor=0x7f010001;
        /** Secondary text color.
         */
        public static final int secondaryTextColor=0x7f010002;
        /** Contextual keywords to use for targeting ads.
         */
        public static final int keywords=0x7f010003;
        /** Time interval for refreshing ads.
         */
        public static final int refreshInterval=0x7f010004;
    }
    public static final class drawable {
        public static final int android_button=0x7f020000;
        public static final int android_button_old=0x7f020001;
        public static final int android_focused=0x7f020002;
        public static final int android_normal=0x7f020003;
        public static final int android_pressed=0x7f020004;
        public static final int arrow_down=0x7f020005;
        public static final int arrow_up=0x7f020006;
        public static final int facebook_icon=0x7f020007;
        public static final int feedback_button=0x7f020008;
        public static final int feedbackbutton_focused=0x7f020009;
        public static final int feedbackbutton_normal=0x7f02000a;
        public static final int feedbackbutton_pressed=0x7f02000b;
        public static final int ic_menu_allfriends=0x7f02000c;
        public static final int ic_menu_back=0x7f02000d;
        public static final int ic_menu_cc=0x7f02000e;
        public static final int ic_menu_compose=0x7f02000f;
        public static final int ic_menu_home=0x7f020010;
        public static final int ic_menu_preferences=0x7f020011;
        public static final int ic_menu_refresh=0x7f020012;
        public static final int ic_menu_share=0x7f020013;
        public static final int icon=0x7f020014;
        public static final int popup=0x7f020015;
        public static final int share_button=0x7f020016;
        public static final int sharebutton_focused=0x7f020017;
        public static final int sharebutton_normal=0x7f020018;
        public static final int sharebutton_pressed=0x7f020019;
        public static final int topbarart6=0x7f02001a;
        public static final int topbarart6old=0x7f02001b;
        public static final int topgradient=0x7f02001c;
    }
    public static final class id {
        public static final int MainList=0x7f080014;
        public static final int TopFeedbackButton=0x7f080010;
        public static final int TopHorLine=0x7f08000f;
        public static final int TopImage=0x7f080013;
        public static final int TopLayout=0x7f08000e;
        public static final int TopShareButton=0x7f080011;
        public static final int TopView=0x7f080012;
        public static final int ad=0x7f080015;
        public static final int arrow_down=0x7f08001c;
        public static final int arrow_up=0x7f08001b;
        public static final int authoredittext=0x7f080002;
        public static final int back=0x7f08000a;
        public static final int bloglink=0x7f080016;
        public static final int checkpref=0x7f08001e;
        public static final int choicebutton=0x7f080000;
        public static final int creatorbutton=0x7f080003;
        public static final int creatorvisitbutton=0x7f080004;
        public static final int feedback=0x7f080017;
        public static final int message=0x7f08001d;
        public static final int restart=0x7f08000b;
        public static final int scroller=0x7f080019;
        public static final int seekbarprefseekbar=0x7f080008;
        public static final int seekbarprefsummary=0x7f080007;
        public static final int seekbarpreftitle=0x7f080005;
        public static final int seekbarprefvalue=0x7f080006;
        public static final int settings=0x7f08000c;
        public static final int share=0x7f080018;
        public static final int sharestory=0x7f08000d;
        public static final int storylist=0x7f080009;
        public static final int storyscrollview=0x7f08001f;
        public static final int summary2=0x01020000;
        public static final int titleedittext=0x7f080001;
        public static final int tracks=0x7f08001a;
    }
    public static final class layout {
        public static final int buttonlinearwrapper=0x7f030000;
        public static final int choicebuttonlayout=0x7f030001;
        public static final int creator=0x7f030002;
        public static final int defseekbarpref=0x7f030003;
        public static final int in_story_menu=0x7f030004;
        public static final int in_story_menu_sd=0x7f030005;
        public static final int list_item=0x7f030006;
        public static final int main=0x7f030007;
        public static final int main_menu=0x7f030008;
        public static final int popup=0x7f030009;
        public static final int popup_message=0x7f03000a;
        public static final int preferences=0x7f03000b;
        public static final int storyscrollviewlayout=0x7f03000c;
        public static final int storywebviewlayout=0x7f03000d;
        public static final int textviewpref=0x7f03000e;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int Animations=0x7f070000;
        /** Animations popdwon menu
         */
        public static final int Animations_PopDownMenu=0x7f070001;
        public static final int Animations_PopDownMenu_Center=0x7f070002;
        public static final int Animations_PopDownMenu_Left=0x7f070003;
        public static final int Animations_PopDownMenu_Reflect=0x7f070005;
        public static final int Animations_PopDownMenu_Right=0x7f070004;
        /** Animations PopUp Menu
         */
        public static final int Animations_PopUpMenu=0x7f070006;
        public static final int Animations_PopUpMenu_Center=0x7f070007;
        public static final int Animations_PopUpMenu_Left=0x7f070008;
        public static final int Animations_PopUpMenu_Reflect=0x7f07000a;
        public static final int Animations_PopUpMenu_Right=0x7f070009;
    }
    public static final class styleable {
        /** Attributes that can be used with a AdView.
         */
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
    }
}
