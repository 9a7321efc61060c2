/*
 * Presenter between a massage-chair view and a Bluetooth model: each control method reads the
 * cached MassageBean to decide whether to send a command and which one, then hands it to the
 * model. The model is created in setBluetoothDevice with this presenter as its change listener.
 * Device state therefore comes back through refreshView, which replaces the cached bean and
 * forwards it to the view. Firmware updating needs checkUpdate to run first, since it stores the
 * UpdateFileBean that update later downloads and splits into a linked chain of command threads.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import com.dorrivex.sofo.app2.control.Bean.MassageBean;
import com.dorrivex.sofo.app2.control.Bean.UpdateFileBean;
import com.dorrivex.sofo.app2.control.Bluetooth.BluetoothCommandThread;
import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;
import com.dorrivex.sofo.app2.control.Helper.ContextHelper;
import com.dorrivex.sofo.app2.control.Listener.OnBluetoothListener;
import com.dorrivex.sofo.app2.control2.Listener.OnBluetoothVersionListener;
import com.dorrivex.sofo.app2.control2.Listener.OnDownloadCallBackListener;
import com.dorrivex.sofo.app2.control2.Listener.OnObjectCallBackListener;

import java.util.ArrayList;

/**
 * Implements both the presenter contract for the view and the model's change listener, so one
 * object both issues commands and receives the state they produce.
 */
public class MassagePresenterImpl implements IMassagePresenter,IMassageModel.OnChangeListener{
    /**
     * Stays null until setBluetoothDevice runs; the command and update methods dereference it
     * without a check, so a device must be set before any of them is called.
     */
    private IMassageModel massageModel;
    private IMassageView massageView;
    /**
     * Last state snapshot received from the model; it starts as a fresh bean and is wholly
     * replaced in refreshView, never edited here.
     */
    private MassageBean massageBean;
    /**
     * Filled only by a successful checkUpdate; update reads its version, so update depends on that
     * earlier call.
     */
    private UpdateFileBean updateFileBean;
    /**
     * Taken once from the view at construction and may be null, which refreshView guards against.
     */
    private IMassageModel.OnChangeListener onChangeListener;
    public MassagePresenterImpl(IMassageView massageView){
        this.massageView=massageView;
        this.onChangeListener = massageView.getOnChangeListener();
        massageBean=new MassageBean();
    }

    @Override
    public void power() {
        System.out.println("MassagePresenterImpl power() "+((massageModel!=null)? massageModel.toString() :"null"));
        // The on/off choice comes from the cached bean, not from the device, so a stale bean sends
        // the opposite command; the new state is known only after the model reports back.
        if(massageBean.isPower())
            massageModel.sendCommand("关闭电源",MassageCommand.关闭电源);
        else
            massageModel.sendCommand("开启电源",MassageCommand.开启电源);
    }

    @Override
    public void width() {
        // All mode and intensity commands below are dropped while the cached state says power is
        // off; only power, the back movements and the blood-pressure commands skip this check.
        if(!massageBean.isPower())
            return;
        // Sends one fixed command with no on/off choice, unlike the toggles that follow.
        massageModel.sendCommand("按摩幅度",MassageCommand.按摩幅度);
    }

    @Override
    public void bodyBuilding() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isBodyBuilding())
            massageModel.sendCommand("关闭美体",MassageCommand.关闭美体);
        else
            massageModel.sendCommand("开启美体",MassageCommand.开启美体);
    }

    @Override
    public void reading() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isReading())
            massageModel.sendCommand("关闭阅读",MassageCommand.关闭阅读);
        else
            massageModel.sendCommand("开启阅读",MassageCommand.开启阅读);
    }

    @Override
    public void leisurely() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isLeisurely())
            massageModel.sendCommand("关闭舒缓",MassageCommand.关闭舒缓);
        else
            massageModel.sendCommand("开启舒缓",MassageCommand.开启舒缓);
    }

    @Override
    public void lunchBreak() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isLunchBreak())
            massageModel.sendCommand("关闭午休",MassageCommand.关闭午休);
        else
            massageModel.sendCommand("开启午休",MassageCommand.开启午休);
    }

    @Override
    public void kneading() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isKneading())
            massageModel.sendCommand("关闭揉捏",MassageCommand.关闭揉捏);
        else
            massageModel.sendCommand("开启揉捏",MassageCommand.开启揉捏);
    }

    @Override
    public void tapping() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isTapping())
            massageModel.sendCommand("关闭捶打",MassageCommand.关闭捶打);
        else
            massageModel.sendCommand("开启捶打",MassageCommand.开启捶打);

    }

    @Override
    public void foot() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isFoot())
            massageModel.sendCommand("关闭脚部电机",MassageCommand.关闭脚部电机);
        else
            massageModel.sendCommand("开启脚部电机",MassageCommand.开启脚部电机);
    }

    @Override
    public void shiatsu() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isShiatsu())
            massageModel.sendCommand("关闭指压",MassageCommand.关闭指压);
        else
            massageModel.sendCommand("开启指压",MassageCommand.开启指压);
    }

    @Override
    public void intensity() {
        if(!massageBean.isPower())
            return;
        massageModel.sendCommand("按摩力度",MassageCommand.按摩力度);
    }

    @Override
    public void air() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isAir())
            massageModel.sendCommand("关闭气压",MassageCommand.关闭气压);
        else
            massageModel.sendCommand("开启气压",MassageCommand.开启气压);
    }

    @Override
    public void airIntensity() {
        if(!massageBean.isPower())
            return;
        // Air intensity needs both power and the air mode on; otherwise nothing is sent.
        if(!massageBean.isAir())
            return;
        massageModel.sendCommand("气压力度",MassageCommand.气压力度);
    }

    @Override
    public void chairUpStart() {
        // Back movement is sent even when the cached power flag is off.
        massageModel.sendCommand("背部上升",MassageCommand.背部上升);
    }

    @Override
    public void chairDownStart() {
        massageModel.sendCommand("背部下降", MassageCommand.背部下降);
    }

    @Override
    public void massageUpStart() {
        if(!massageBean.isPower())
            return;
        // Up/down moves are ignored while the shiatsu mode is on; the stop methods below use the
        // same guard.
        if(massageBean.isShiatsu())
            return;
        massageModel.sendCommand("指压上",MassageCommand.指压上);
    }

    @Override
    public void massageDownStart() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isShiatsu())
            return;
        massageModel.sendCommand("指压下",MassageCommand.指压下);
    }

    @Override
    public void chairUpStop() {
        // Both back-stop methods send the same stop command whatever the direction was.
        massageModel.sendCommand("关闭背部",MassageCommand.关闭背部);
    }

    @Override
    public void chairDownStop() {
        massageModel.sendCommand("关闭背部",MassageCommand.关闭背部);
    }

    @Override
    public void massageUpStop() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isShiatsu())
            return;
        // Uses the same command constant that shiatsu() sends to turn that mode off.
        massageModel.sendCommand("关闭指压",MassageCommand.关闭指压);
    }

    @Override
    public void massageDownStop() {
        if(!massageBean.isPower())
            return;
        if(massageBean.isShiatsu())
            return;
        massageModel.sendCommand("关闭指压",MassageCommand.关闭指压);
    }

    @Override
    public void startBpMonitor() {
        massageModel.sendCommand("开启血压心率检测",MassageCommand.开启血压心率检测);
    }

    @Override
    public void stopBpMonitor() {
        massageModel.sendCommand("关闭血压心率检测",MassageCommand.关闭血压心率检测);
    }

    @Override
    public void resetBpMonitor() {
        massageModel.sendCommand("清零血压心率数值",MassageCommand.清零血压心率数值);
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        // Reads the device name before anything else, so the device must be non-null.
        System.out.println("MassagePresenterImpl setBluetoothDevice "+bluetoothDevice.getName());
        disconnect(); // 上一台设备的连接先释放
        close();
        // The new model gets the application context and the view's connection listener;
        // registering this presenter as its change listener routes state to refreshView.
        massageModel=new MassageModelImapl(ContextHelper.getContext(),bluetoothDevice,
                massageView.getOnConnectionStateChangeListener());
        massageModel.setOnChangeListener(this);
        System.out.println("MassagePresenterImpl setBluetoothDevice "+((massageModel!=null)? massageModel.toString() :"null"));
    }

    @Override
    public void disconnect() {
        if(massageModel!=null)
            massageModel.disconnect();
        System.out.println("MassagePresenterImpl disconnect");
    }

    @Override
    public void close() {
        if(massageModel!=null)
            massageModel.close();
        System.out.println("MassagePresenterImpl close");
    }
    /**
     * 升级
     */
    @Override
    public void update() {
        // Downloads the image described by updateFileBean; on failure the view only gets the
        // message and no thread is built.
        massageModel.downUpdateFile(updateFileBean, new OnDownloadCallBackListener() {
            @Override
            public void onSuccess(final byte[] bytes) {
                // One listener instance is shared by every thread in the chain, so its progress
                // count runs across the whole update.
                final OnBluetoothListener listener=getUpadteBluetoothListener();
                // 新建异步任务
                new AsyncTask<Void, Void, ArrayList<BluetoothCommandThread>>() {
                    @Override
                    protected ArrayList<BluetoothCommandThread> doInBackground(Void... params) {
                        // The chain is built on a background thread; onPostExecute then touches
                        // the view on the main thread.
                        return makeUpdateCommandThreads(bytes, updateFileBean.version, listener);
                    }

                    @Override
                    protected void onPostExecute(ArrayList<BluetoothCommandThread> commandArray) {
                        super.onPostExecute(commandArray);
                        // 开始升级蓝牙线程
                        massageView.onStartUpdate(commandArray.size());
                        // Only the head is started; every other thread is reached through the
                        // next-thread links set in makeUpdateCommandThreads.
                        massageModel.startBluetoothCommandThread(commandArray.get(0));
                    }
                }.execute();
            }

            @Override
            public void onFailure(String msg) {
                massageView.onUpdateError(msg);
            }
        });
    }
    /**
     * 制作升级蓝牙指令链表
     */
    private ArrayList<BluetoothCommandThread> makeUpdateCommandThreads(byte[] bytes, String version, OnBluetoothListener listener) {
        // The steps are appended in the order they must run, with a connection step both before
        // and after the reset into IAP.
        ArrayList<BluetoothCommandThread> threads=new ArrayList<>();
        BluetoothCommandThread thread;
        thread=massageModel.getLigatureThread(listener);
        threads.add(thread);
        // Only the reset-to-IAP step gets the wrapping listener, which may skip the connection
        // step that follows it.
        thread= massageModel.getResetToIAPThread(getResetToIAPBluetoothListener(listener));
        threads.add(thread);
        thread=massageModel.getLigatureThread(listener);
        threads.add(thread);
        thread=massageModel.getGetInformationThread(listener);
        threads.add(thread);
        thread=massageModel.getEraseVersionThread(listener);
        threads.add(thread);
        thread=massageModel.getEraseAPThread(listener);
        threads.add(thread);
        // The file-transfer step can add several threads, which is why the chain length depends on
        // the image.
        threads.addAll(massageModel.getSendBinFileThread(bytes,listener));
        thread=massageModel.getVerifyApImageThread(bytes.length,listener);
        threads.add(thread);
        thread=massageModel.getVerifyAPVersionThread(bytes,version,listener);
        threads.add(thread);
        thread=massageModel.getResetToAPThread(listener);
        threads.add(thread);
        // Walks backwards from the second-to-last entry so each thread points to the one after it;
        // with 12 threads i runs from 10 to 0 and the last thread gets no next link here.
        for (int i=threads.size()-2;i>=0;i--){
            threads.get(i).setNextThread(threads.get(i+1));
        }
        return threads;
    }
    /**
     * 升级监听
     */
    public OnBluetoothListener getUpadteBluetoothListener(){
        return new OnBluetoothListener() {
            // Starts at 1 and is pre-incremented, so the first success reports 2 and the count
            // after n successes is n + 1.
            int count=1;

            @Override
            public boolean onSuccess(BluetoothCommandThread thread, byte[] result) {
                massageView.refreshProgress((++count),massageModel.getProgressMessage());
                System.out.println("MassagePresenter.progress = "+count);
                return true;
            }

            @Override
            public boolean onError(BluetoothCommandThread thread, byte[] result, String errorMessage) {
                massageView.onUpdateError(errorMessage);
                // Errors are passed to the view and return false, while successes above return
                // true.
                return false;
            }
        };

    }

    /**
     * 重启监听
     */
    private OnBluetoothListener getResetToIAPBluetoothListener(final OnBluetoothListener listener){
        return new OnBluetoothListener(){
            @Override
            public boolean onSuccess(BluetoothCommandThread thread, byte[] result) {
                return listener.onSuccess(thread, result);
            }

            @Override
            public boolean onError(BluetoothCommandThread thread, byte[] result, String errorMessage) {
                // A failed reply whose fourth byte is 5 is counted as success: progress advances
                // for the reset thread and for the connection thread after it, and that thread is
                // unlinked so the chain continues with the information step.
                if (result!=null && result[3]==5){
                    listener.onSuccess(thread,null);
                    BluetoothCommandThread cmd= thread.getNextThread();
                    listener.onSuccess(cmd,null);
                    thread.setNextThread(cmd.getNextThread());
                    return true;
                }
                // Any other error goes to the shared listener unchanged.
                return listener.onError(thread, result, errorMessage);
            }
        };

    }

    /**
     * 检查更新
     */
    @Override
    public void checkUpdate() {
        massageModel.checkVersion(new OnObjectCallBackListener<UpdateFileBean>() {
            @Override
            public void onSuccess(UpdateFileBean bean) {
                // The bean is stored before the device is asked for its version, so update can use
                // it even if that query fails.
                updateFileBean=bean;
                massageModel.getVersion(new OnBluetoothVersionListener() {
                    @Override
                    public void onSuccess(double version) {
                        System.out.println("MassagePresenterImpl.onSuccess ==> version = "+version);
                        // Drops the first character of the server version and parses the rest, so
                        // "v2.1" becomes 2.1; the view is told an update exists only when this is
                        // strictly greater than the device version, so equal versions give false.
                        double newVersion= Double.parseDouble(updateFileBean.version.substring(1));
                        System.out.println("MassagePresenterImpl.onSuccess ==> newVersion = "+newVersion);
                        massageView.onHasVersion(newVersion>version);
                    }

                    @Override
                    public void onError() {
                        massageView.onCheckVersionError();
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                massageView.onUpdateError(msg);
            }
        });
    }

    @Override
    public void refreshView(MassageBean bean) {
        // The bean is replaced before forwarding, so the toggle methods see the same state the
        // view is shown.
        this.massageBean=bean;
        if(onChangeListener!=null)
            onChangeListener.refreshView(bean);
    }

    @Override
    public void dump() {
        // Prints the presenter and each collaborator, writing null for any that is unset.
        System.out.println("MassagePresenterImpl.dump this "+this.toString());
        System.out.println("MassagePresenterImpl.dump massageModel "+((massageModel!=null)? massageModel.toString() :"null"));
        System.out.println("MassagePresenterImpl.dump massageBean "+((massageBean!=null)? massageBean.toString() :"null"));
        System.out.println("MassagePresenterImpl.dump massageView "+((massageView!=null)? massageView.toString() :"null"));
    }
}
