package com.lanlevan.module;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * TODO: 单例的实现方式需要改进！
 *  Activity 退出后，如果遗留 {@link DTTextSpeech#instance} 单例，且未调用
 *  {@link DTTextSpeech#shutdown()}方法的情况下，重新进入Activity将不会再进行初始化
 */
public class DTTextSpeech {


    private static final String TAG = "DTTextSpeech";

    private static DTTextSpeech instance = null;


    private DTTextSpeech() {
    }

    public static DTTextSpeech getInstance() {
        if (instance == null) {
            synchronized (DTTextSpeech.class) {
                if (instance == null) {
                    instance = new DTTextSpeech();
                }
            }
        }
        return instance;
    }

    /**
     * 文本转语音 类
     */
    private TextToSpeech mTextToSpeech;

    /**
     * 初始化Speak 失败的状态码，默认值 '-100'
     */
    private int initStatus = -100;


    private Builder builder;


    /**
     * 初始化 TextToSpeech 之后的回调函数
     */
    public interface InitFinishRunnable {
        /**
         * @param success 是否完成初始化，true 是 false 否
         * @param speech  DTTextSpeech 唯一单例对象
         */
        void onInit(boolean success, DTTextSpeech speech);
    }


    /**
     * 初始化 TextToSpeech
     *
     * @param context          Activity 上下文对象
     * @param builder          输入参数的对象
     * @param initFinishRunnable  初始化 TextToSpeech 接收的回调对象
     */
    private void initSpeak(Context context, Builder builder, final InitFinishRunnable initFinishRunnable) {
        // The builder is stored before the engine is created, so onInit and later speak calls use
        // the settings from this call.
        this.builder = builder;
        // An existing engine is shut down first, so calling init again does not leave an earlier
        // TextToSpeech bound.
        if (mTextToSpeech != null) {
            shutdown();
        }


        /**
         * 如果在安装后没有故障，那么将回调OnInitListener.onInit（int）方法，
         * 该方法带有成功状态码{@link TextToSpeech#SUCCESS}或者表示故障码{@link TextToSpeech#ERROR}，
         */
        mTextToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // onInit arrives asynchronously. Until the first one initStatus stays -100, so any
                // speak call made earlier returns false; a later init keeps the last status.
                initStatus = status;

                if (initStatus == TextToSpeech.SUCCESS) {

                    //进行语音切换
                    setLanguage(builder.language);
                } else {
                    Log.d(TAG, "initSpeak(" + builder.toString() + ") errorStatus value:" + initStatus);
                }
                // The callback fires after the language above is applied, so text spoken from it
                // uses the configured language.
                if (initFinishRunnable != null) {
                    initFinishRunnable.onInit(initStatus == TextToSpeech.SUCCESS, DTTextSpeech.this);
                }
            }
        }, builder.engine);


        //查询出TextToSpeech包含了哪些语音Engine
        List<TextToSpeech.EngineInfo> engines = mTextToSpeech.getEngines();

        // The engine list is used only for logging.
        for (TextToSpeech.EngineInfo engine : engines) {
            Log.d(TAG, "包含的语音引擎" + engine.name);
        }
    }


    /**
     * 设置支持的语音类型
     * <p>
     *
     * @param loc 默认值如For Chinese(Traditional) --> zh-TW
     *            For Chinese(Simplified) --> zh-CN|cmn-Hans-CN
     */
    public boolean setLanguage(Locale loc) {

        //TTS对象为空，直接返回false
        if (mTextToSpeech == null) return false;


        //设置语音语言
        int result = mTextToSpeech.setLanguage(loc);


        //是否支持
        boolean isSupport = true;

        /***
         * Tries to set the TextToSpeech engine's language.
         *
         * @param  loc  The language to use for speech synthesis.
         * @return Code indicating the support status for the locale. See {@link #LANG_AVAILABLE} and related
         *         constants. Can also return {@link #LANG_MISSING_DATA} if the language is available but the
         *         data files for the locale are missing, and {@link #LANG_NOT_SUPPORTED} if the locale is simply
         *         not supported as a language.
         */
        if (result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA) {
            // LANG_NOT_SUPPORTED and LANG_MISSING_DATA (no voice data installed) count as
            // unsupported; the available codes return true.
            isSupport = false;
        }

        Log.d(TAG, "setLanguage(" + loc.getDisplayName() + "value:[" + result + "])" +
                " is support:" + isSupport);
        return isSupport;
    }


    /**
     * 中断当前语音，并说出 传入的text
     * 中断所有 TTS语音队列中的数据，直接进行当前传入语音播放
     * {@link TextToSpeech#speak(CharSequence, int, Bundle, String)} 设置为{@link TextToSpeech#QUEUE_FLUSH}
     *
     * @param text    输入文本
     * @param context Activity 上下文对象
     */
    public boolean speakFlush(final CharSequence text, Context context) {
        // Speaks the text once a newly started engine is up.
        InitFinishRunnable speakOnInit = new InitFinishRunnable() {
            @Override
            public void onInit(boolean success, DTTextSpeech speech) {
                speak(text);
            }
        };
        //如果builder为空，则全部设置为默认值
        if (builder == null) {
            // On the first call, default settings are built (Chinese, speech enabled) and init
            // starts. The text is spoken from the init callback, so the true returned here only
            // means the request was queued, not that speech succeeded.
            builder =
                    new Builder()
                            //设置是否弹框显示 悬浮框
                            .speechToastEnable(true)
                            //设置语音语言
                            .language(Locale.CHINESE)

                            .build(context, speakOnInit);

            return true;
        }
        if (mTextToSpeech == null) {
            // After shutdown() the engine is started again with the stored settings, and the text
            // is spoken from the init callback, as on the first call.
            builder.build(context, speakOnInit);
            return true;
        }
        return speak(text);
    }


    public boolean speak(CharSequence text) {
        Log.d(TAG, "speak():" + text);

        //如果设置了不需要语音提示，则直接return false
        if (!builder.enable) {
            return false;
        }


        // The four-argument speak overload needs API 21, so on older devices this method always
        // returns false.
        if (initStatus == TextToSpeech.SUCCESS && mTextToSpeech != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //直接使用中断所有 TTS语音队列中的数据，直接进行当前传入语音播放
            int result = mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "");

            if (result == TextToSpeech.SUCCESS) {
                Log.d(TAG, "speakFlush(value:[" + text + "]) result:" + result);
            } else {
                Log.e(TAG, "speakFlush(value:[" + text + "]) result:" + result);
            }

            return result == TextToSpeech.SUCCESS ? true : false;
        }
        return false;
    }


    /**
     * 释放资源，结束播放语音
     */
    public void shutdown() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            // Setting the field to null makes speak return false afterwards, even though
            // initStatus keeps its last value.
            mTextToSpeech = null;
        }
    }


    /**
     * 建造者 模式
     */
    public static class Builder {


        /**
         *
         * 语音语言
         * For Chinese(Traditional) --> zh-TW
         * For Chinese(Simplified) --> zh-CN
         */
        private Locale language;


        /**
         * 是否显示 语言合成时吐司
         */
        private boolean speechToastEnable;

        /**
         * Left null unless set, in which case the default engine is used.
         */
        private String engine;


        /**
         * Defaults to true; false makes speak return false without speaking.
         */
        private boolean enable = true;


        //获取语音的语言
        public Locale getLanguage() {
            return language;
        }

        public boolean isSpeechToastEnable() {
            return speechToastEnable;
        }


        public Builder language(Locale locale) {
            this.language = locale;
            return this;
        }

        public Builder speechToastEnable(boolean enable) {
            this.speechToastEnable = enable;
            return this;
        }

        public Builder engine(String engine) {
            this.engine = engine;
            return this;
        }


        /**
         * 是否启用语音提示
         */
        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }


        /**
         * Hands these settings to the shared singleton and starts initialisation. Building again
         * shuts down the previous engine and replaces the stored builder.
         */
        public Builder build(Context context, InitFinishRunnable runnable) {
            DTTextSpeech.getInstance().initSpeak(context, this, runnable);
            return this;
        }


        @Override
        public String toString() {
            return "Builder{" +
                    "language=" + language +
                    ", enable = " + enable + "" +
                    ", speechToastEnable=" + speechToastEnable +
                    ", engine = " + engine +
                    '}';
        }
    }

}
