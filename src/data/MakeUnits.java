import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the unit types and their scripts, read from src/data/units.txt (or the second argument),
 * to the file "1ab" in the folder given as the first argument: resource 0x030001ab (50332075), a
 * standalone type-3 file that BattleEngine.initResources hands to loadData.
 *
 * Layout, as loadData reads it (big-endian shorts):
 *   nodeCount groupCount headCount tailCount poolCount
 *   nodeCount x (nextLink, firstState)    class c: parent class (-1 none), first state (-1 none)
 *   groupCount x firstHandler             class c's first handler; groupCount = nodeCount
 *   headCount x (handlerEvent, firstOp)   handler h: event, first op
 *   tailCount x (opKind, opArgStart)      op t: kind, offset of its arguments in opArgs
 *   poolCount x opArgs                    the arguments of all ops
 * Class c's handlers run up to firstHandler[c + 1] (headCount for the last class), handler h's ops up
 * to firstOp[h + 1] (tailCount for the last handler). Unit types and script states are classes
 * of one table: a unit's group is its type, isLinkedTo follows nextLink, and an event that the
 * current state has no handler for goes to its parent class. Handler event 0 holds the components
 * a unit of the type is created with; events are 85 and up (85 enter, 86 exit, symbol + 85).
 * An op of kind 0..52 gives the unit that component with the arguments as its parameters (as many
 * as the kind takes, -32767 keeps a value); kinds 53..84 are applyEffect's one-shot commands.
 * A unit's script starts in its type's first state (that state's own first state, if any; the
 * type itself when it has none); command 53 moves to a state, 54 pushes one, 55 pops back. A
 * type without a create handler takes its parent's components.
 *
 * Source lines ("#" starts a comment):
 *   class ID NAME [PARENT]   a class; ids the code names (0, 2, 3, 79, 81...) must be declared
 *   first STATE              the class's first state
 *   on EVENT                 a handler: create (0), enter (85), exit (86) or a number
 *   KIND ARG...              an op of the last handler; an ARG is a number or @NAME, a class id
 */
public class MakeUnits {
    public static void main(String[] args) throws Exception {
        String source = args.length > 1 ? args[1] : "src/data/units.txt";
        Map<String, Integer> ids = new HashMap<>();
        Map<Integer, String[]> classes = new HashMap<>();           // id -> {parent, first}
        Map<Integer, List<int[]>> handlers = new HashMap<>();      // id -> {event, first op, end}
        List<int[]> inOrder = new ArrayList<>();
        List<String[]> ops = new ArrayList<>();
        int top = -1;
        int current = -1;
        for (String line : Files.readAllLines(Paths.get(source))) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            if (w[0].equals("class")) {
                current = Integer.parseInt(w[1]);
                ids.put(w[2], current);
                classes.put(current, new String[] {w.length > 3 ? w[3] : null, null});
                handlers.put(current, new ArrayList<>());
                top = Math.max(top, current);
            } else if (w[0].equals("first")) {
                classes.get(current)[1] = w[1];
            } else if (w[0].equals("on")) {
                int event = w[1].equals("create") ? 0 : w[1].equals("enter") ? 85 : w[1].equals("exit") ? 86 : Integer.decode(w[1]);
                int[] handler = {event, ops.size(), 0};
                handlers.get(current).add(handler);
                inOrder.add(handler);
            } else {
                ops.add(w);
            }
        }
        for (int i = 0; i < inOrder.size(); i++) {
            inOrder.get(i)[2] = i + 1 < inOrder.size() ? inOrder.get(i + 1)[1] : ops.size();
        }
        int count = top + 1;
        int argCount = 0;
        for (String[] op : ops) {
            argCount += op.length - 1;
        }
        Files.createDirectories(Paths.get(args[0]));
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Paths.get(args[0], "1ab").toFile()));
        out.writeShort(count);
        out.writeShort(count);
        out.writeShort(inOrder.size());
        out.writeShort(ops.size());
        out.writeShort(argCount);
        for (int c = 0; c < count; c++) {
            String[] cls = classes.get(c);
            out.writeShort(cls == null || cls[0] == null ? -1 : ids.get(cls[0]));
            out.writeShort(cls == null || cls[1] == null ? -1 : ids.get(cls[1]));
        }
        // Handlers go class by class, each one's ops right after the ops of the one before.
        List<int[]> order = new ArrayList<>();
        for (int c = 0; c < count; c++) {
            out.writeShort(order.size());
            if (handlers.containsKey(c)) order.addAll(handlers.get(c));
        }
        List<String[]> opOrder = new ArrayList<>();
        for (int[] handler : order) {
            out.writeShort(handler[0]);
            out.writeShort(opOrder.size());
            opOrder.addAll(ops.subList(handler[1], handler[2]));
        }
        int at = 0;
        for (String[] op : opOrder) {
            out.writeShort(Integer.decode(op[0]));
            out.writeShort(at);
            at += op.length - 1;
        }
        for (String[] op : opOrder) {
            for (int i = 1; i < op.length; i++) {
                out.writeShort(op[i].startsWith("@") ? ids.get(op[i].substring(1)) : Integer.decode(op[i]));
            }
        }
        out.close();
    }
}
