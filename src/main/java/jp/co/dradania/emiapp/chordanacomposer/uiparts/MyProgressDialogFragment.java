package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import jp.co.dradania.emiapp.chordanacomposer.R;

/** プログレスダイアログ */
public class MyProgressDialogFragment extends DialogFragment{

    /**
     * This fragment's dialog, kept until onDestroy clears it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * プログレスダイアログをファクトリメソッドで生成
     * @param title ダイアログのタイトル
     * @param message ダイアログのメッセージ
     * @return プログレスダイアログ
     */
    public static MyProgressDialogFragment newInstance(String title, String message) {
        // Each call gives a fragment of its own, so a second dialog can show beside the first.
        MyProgressDialogFragment instance = new MyProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        instance.setArguments(args);
        return instance;
    }

    /**
     * プログレスダイアログを生成して返す
     *
     * @param savedInstanceState
     * @return プログレスダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // すでにダイアログを表示中の場合は、それを返す
        if (null != progressDialog) {
            // While this fragment's dialog exists, it is reused.
            return progressDialog;
        }
        // プロパティの値を取り出す
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        // プログレスダイアログを生成
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialogTheme);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // キャンセルの有効・無効を設定
        setCancelable(false);
        // setCancelable(false) above stops back-press and outside touches from dismissing it;
        // callers must dismiss it.
        return progressDialog;
    }

    /**
     * プログレスダイアログのインスタンスを返す
     * @return プログレスダイアログの Dialog型のインスタンス。表示していない場合は null
     */
    @Override
    public Dialog getDialog() {
        // Null before the first onCreateDialog and after onDestroy.
        return progressDialog;
    }

    /**
     * ダイアログ終了処理
     */
    @Override
    public void onDestroy() {
        // Clearing the field lets the next onCreateDialog build a fresh dialog with the current
        // arguments.
        super.onDestroy();
        // 終了したので、プログレスダイアログを破棄
        progressDialog = null;
    }
}
