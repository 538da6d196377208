/*
 * Registers an args4j option handler that turns the command-line tokens after an option into
 * CIDRUtils values. Each token becomes one CIDRUtils passed to the setter, until the next token
 * that starts with a dash. For help output, the current default values are rendered back as CIDR
 * text.
 */
package info.quavilor.config;

import info.quavilor.util.CIDRUtils;

import java.util.List;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.Getter;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.spi.Parameters;
import org.kohsuke.args4j.spi.Setter;

public class CIDRUtilsOptionHandler extends OptionHandler<CIDRUtils> {

    public CIDRUtilsOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super CIDRUtils> setter) {
        super(parser, option, setter);
    }

    @Override
    public int parseArguments(Parameters params) throws CmdLineException {
        // Takes the parameters up to the next option, and the returned count tells args4j how many
        // were used.
        int i;
        for(i=0; i<params.size(); ++i) {
            final String param = params.getParameter(i);
            if(param.startsWith("-")) {
                break;
            }
            try {
                this.setter.addValue(new CIDRUtils(param));
            } catch(IllegalArgumentException e) {
                // The CmdLineException is built from the cause of the IllegalArgumentException,
                // not from the exception itself.
                throw new CmdLineException(this.owner, e.getCause());
            }
        }
        return i;
    }

    @Override
    public String getDefaultMetaVariable() {
        return "CIDR IPs";
    }

    @Override
    public String printDefaultValue() {
        // Defaults can only be read when the setter also implements Getter; otherwise null is
        // returned and no default is shown.
        if (setter instanceof Getter) {
            final Getter getter = ((Getter) setter);
            final List<CIDRUtils> defaultValues = getter.getValueList();
            if (defaultValues != null && !defaultValues.isEmpty()) {
                final StringBuilder buf = new StringBuilder();
                if (defaultValues.size() > 1) {
                    for (final CIDRUtils v : defaultValues) {
                        buf.append(buf.length() == 0 ? '[' : ',');
                        buf.append(v.getCidr());
                    }
                    buf.append(']');
                } else {
                    buf.append(print(defaultValues.get(0)));
                }
                return buf.toString();
            }
        }
        return null;
    }
}
