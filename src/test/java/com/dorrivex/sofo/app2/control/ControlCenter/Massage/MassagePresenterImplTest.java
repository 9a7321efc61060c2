/*
 * Builds a MassagePresenterImpl whose view is a proxy that ignores every call, and swaps in a
 * model proxy that records the command passed to each sendCommand. report hands the shared bean to
 * refreshView, clears the record, runs the given actions and returns what was sent. Each test sets
 * flags on the bean and checks that the commands sent depend on the state last reported.
 */
package com.dorrivex.sofo.app2.control.ControlCenter.Massage;

import static org.junit.Assert.assertEquals;

import com.dorrivex.sofo.app2.control.Bean.MassageBean;
import com.dorrivex.sofo.app2.control.Bluetooth.MassageCommand;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The presenter's rules: what it sends depends on the state the chair last reported (refreshView). */
public class MassagePresenterImplTest {
    private final List<MassageCommand> sent = new ArrayList<>();
    private final MassageBean bean = new MassageBean();
    private MassagePresenterImpl presenter;

    @Before
    public void setUp() throws Exception {
        presenter = new MassagePresenterImpl((IMassageView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMassageView.class}, (proxy, method, args) -> null));
        // the model that setBluetoothDevice would connect, here keeping only what is sent
        Field model = MassagePresenterImpl.class.getDeclaredField("massageModel");
        model.setAccessible(true);
        // Set by reflection, so no device is involved and only the sent commands are kept.
        model.set(presenter, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMassageModel.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendCommand"))
                        sent.add((MassageCommand) args[1]);
                    return null;
                }));
    }

    private List<MassageCommand> report(Runnable... actions) {
        // The bean is reported before the actions and the record is cleared after, so the
        // presenter acts on the current flags and nothing sent during refreshView is counted.
        presenter.refreshView(bean);
        sent.clear();
        for (Runnable action : actions)
            action.run();
        return sent;
    }

    @Test
    public void powerTurnsOnOrOffByTheReportedPower() {
        // The new bean reports power off, so power sends 开启电源; once power is reported on, it sends
        // 关闭电源.
        assertEquals(List.of(MassageCommand.开启电源), report(presenter::power));
        bean.setPower(true);
        assertEquals(List.of(MassageCommand.关闭电源), report(presenter::power));
    }

    @Test
    public void whilePowerIsOffOnlyTheBackAndTheMonitorAreSent() {
        // With power off, only two of the eight actions send anything: 背部上升 and 开启血压心率检测.
        assertEquals(List.of(MassageCommand.背部上升, MassageCommand.开启血压心率检测), report(presenter::kneading,
                presenter::shiatsu, presenter::air, presenter::intensity, presenter::width, presenter::massageUpStart,
                presenter::chairUpStart, presenter::startBpMonitor));
    }

    @Test
    public void shiatsuHoldsTheLegMotor() {
        bean.setPower(true);
        // With shiatsu off, moving up and stopping send 指压上 and 关闭指压, then shiatsu sends 开启指压;
        // with shiatsu on, the moves send nothing and shiatsu sends only 关闭指压.
        assertEquals(List.of(MassageCommand.指压上, MassageCommand.关闭指压, MassageCommand.开启指压),
                report(presenter::massageUpStart, presenter::massageUpStop, presenter::shiatsu));
        bean.setShiatsu(true);
        assertEquals(List.of(MassageCommand.关闭指压), report(presenter::massageUpStart, presenter::massageDownStart,
                presenter::massageDownStop, presenter::shiatsu));
    }

    @Test
    public void airIntensityNeedsAir() {
        bean.setPower(true);
        // With air off, airIntensity sends nothing and air sends 开启气压; with air on, airIntensity
        // sends 气压力度 and air sends 关闭气压.
        assertEquals(List.of(MassageCommand.开启气压), report(presenter::airIntensity, presenter::air));
        bean.setAir(true);
        assertEquals(List.of(MassageCommand.气压力度, MassageCommand.关闭气压), report(presenter::airIntensity, presenter::air));
    }
}
