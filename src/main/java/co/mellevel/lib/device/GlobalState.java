package co.mellevel.lib.device;

import co.mellevel.lib.model.Host;
import co.mellevel.lib.model.Settings;

import java.util.List;

public class GlobalState {
    public static List<Host> servers;
    public static Settings session;
}
