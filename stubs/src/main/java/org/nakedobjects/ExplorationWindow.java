/*
 * Stand-in for the Naked Objects 1.x framework, which no registry serves. Written from the calls
 * that the accounts program makes; it is not the framework's own code.
 */
package org.nakedobjects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.nakedobjects.object.AbstractNakedObject;
import org.nakedobjects.object.NakedObject;
import org.nakedobjects.object.ObjectStore;
import org.nakedobjects.object.collection.InternalCollection;
import org.nakedobjects.object.value.TextString;

/**
 * The one window of an exploration, found by reflection on the application's classes: a row per
 * class with "New" and its static actionX() methods, the stored objects by title, and the
 * selected object's fields and actions.
 */
class ExplorationWindow extends JFrame {
    private static final long serialVersionUID = 1L;
    private static final String BLANK = " ";

    private final List<Class<?>> classes;
    private final ObjectStore store;
    private final DefaultListModel<AbstractNakedObject> objects = new DefaultListModel<>();
    private final JList<AbstractNakedObject> objectList = new JList<>(objects);
    private final JPanel fields = new JPanel(new GridBagLayout());
    private boolean refreshing;

    private interface Action {
        void run() throws Exception;
    }

    ExplorationWindow(Exploration exploration, List<Class<?>> classes, ObjectStore store) {
        super(exploration.getClass().getSimpleName());
        this.classes = classes;
        this.store = store;

        JPanel classPanel = new JPanel(new GridLayout(0, 1));
        for (Class<?> cls : classes) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.add(new JLabel(cls.getSimpleName()));
            row.add(button("New", () -> {
                NakedObject made = exploration.createInstance(cls);
                SwingUtilities.invokeLater(() -> objectList.setSelectedValue(made, true));
            }));
            for (Method action : actions(cls, true))
                row.add(button(action.getName().substring(6), () -> action.invoke(null)));
            classPanel.add(row);
        }

        objectList.setCellRenderer(new TitleRenderer());
        objectList.addListSelectionListener(e -> {
            if (!refreshing && !e.getValueIsAdjusting())
                showFields();
        });
        JPanel fieldHolder = new JPanel(new BorderLayout());
        fieldHolder.add(fields, BorderLayout.NORTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(objectList), new JScrollPane(fieldHolder));
        split.setDividerLocation(600);
        getContentPane().add(classPanel, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        store.addObserver(() -> SwingUtilities.invokeLater(this::refresh));
        refresh();
        setSize(1200, 700);
        setVisible(true);
    }

    /** Lists the stored objects anew, keeping the selection, and shows its fields. */
    private void refresh() {
        AbstractNakedObject selected = objectList.getSelectedValue();
        refreshing = true;
        objects.clear();
        for (AbstractNakedObject object : store.instances())
            objects.addElement(object);
        if (selected != null)
            objectList.setSelectedValue(selected, false);
        refreshing = false;
        showFields();
    }

    private void showFields() {
        fields.removeAll();
        AbstractNakedObject object = objectList.getSelectedValue();
        if (object != null) {
            GridBagConstraints at = new GridBagConstraints();
            at.anchor = GridBagConstraints.WEST;
            at.fill = GridBagConstraints.HORIZONTAL;
            at.gridy = 0;
            for (Method getter : getters(object.getClass())) {
                String name = getter.getName().substring(3);
                JComponent editor = editor(object, name, getter);
                if (editor == null)
                    continue;
                at.gridx = 0;
                at.weightx = 0;
                fields.add(new JLabel(name + "  "), at);
                at.gridx = 1;
                at.weightx = 1;
                fields.add(editor, at);
                at.gridy++;
            }
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            for (Method action : actions(object.getClass(), false))
                buttons.add(button(action.getName().substring(6), () -> action.invoke(object)));
            at.gridx = 0;
            at.gridwidth = 2;
            fields.add(buttons, at);
        }
        fields.revalidate();
        fields.repaint();
    }

    private JComponent editor(AbstractNakedObject object, String name, Method getter) {
        Object value;
        try {
            value = getter.invoke(object);
        } catch (ReflectiveOperationException e) {
            System.err.println(e);
            return null;
        }
        if (value instanceof TextString) {
            TextString text = (TextString) value;
            JTextField field = new JTextField(text.stringValue(), 20);
            field.addActionListener(e -> {
                text.setValue(field.getText());
                object.objectChanged();
            });
            return field;
        }
        if (value instanceof InternalCollection)
            return collectionEditor(object, name, (InternalCollection) value);
        Class<?> type = getter.getReturnType();
        Method setter = method(object.getClass(), "set" + name, type);
        if (!classes.contains(type) || setter == null)
            return null;
        JComboBox<Object> choice = choices(type);
        choice.setSelectedItem(value == null ? BLANK : value);
        choice.addActionListener(e -> run(() -> {
            Object chosen = choice.getSelectedItem();
            setter.invoke(object, chosen == BLANK ? null : chosen);
        }));
        return choice;
    }

    private JComponent collectionEditor(AbstractNakedObject object, String name,
            InternalCollection collection) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        Method associate = method(object.getClass(), "associate" + name, collection.getType());
        Method dissociate = method(object.getClass(), "dissociate" + name, collection.getType());
        for (NakedObject member : collection.elements()) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.add(new JLabel(member.title().toString()));
            if (dissociate != null)
                row.add(button("Remove", () -> dissociate.invoke(object, member)));
            panel.add(row);
        }
        if (associate != null) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JComboBox<Object> choice = choices(collection.getType());
            row.add(choice);
            row.add(button("Add", () -> {
                if (choice.getSelectedItem() != BLANK)
                    associate.invoke(object, choice.getSelectedItem());
            }));
            panel.add(row);
        }
        return panel;
    }

    /** A drop-down of the stored objects of the type, after a blank entry. */
    private JComboBox<Object> choices(Class<?> type) {
        JComboBox<Object> choice = new JComboBox<>();
        choice.setPrototypeDisplayValue("MMMMMMMMMMMM");
        choice.addItem(BLANK);
        for (AbstractNakedObject object : store.instances())
            if (type.isInstance(object))
                choice.addItem(object);
        choice.setRenderer(new TitleRenderer());
        return choice;
    }

    private static JButton button(String label, Action action) {
        JButton button = new JButton(label);
        button.addActionListener(e -> run(action));
        return button;
    }

    /** Runs a user's command; what it throws is printed and the window goes on. */
    private static void run(Action action) {
        try {
            action.run();
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The public no-argument actionX() methods, static or not, by name. */
    private static List<Method> actions(Class<?> cls, boolean isStatic) {
        List<Method> actions = new ArrayList<>();
        for (Method m : cls.getMethods())
            if (m.getName().startsWith("action") && m.getParameterCount() == 0
                    && Modifier.isStatic(m.getModifiers()) == isStatic)
                actions.add(m);
        actions.sort(Comparator.comparing(Method::getName));
        return actions;
    }

    /** The public getX() methods, in the order of a static fieldOrder() where there is one. */
    private static List<Method> getters(Class<?> cls) {
        List<String> order = new ArrayList<>();
        try {
            String fieldOrder = (String) cls.getMethod("fieldOrder").invoke(null);
            for (String field : fieldOrder.split(","))
                order.add(plain(field));
        } catch (ReflectiveOperationException e) {
            // no fieldOrder(): by name alone
        }
        List<Method> getters = new ArrayList<>();
        for (Method m : cls.getMethods())
            if (m.getName().startsWith("get") && m.getParameterCount() == 0
                    && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class)
                getters.add(m);
        getters.sort(Comparator.comparingInt((Method m) -> {
            int at = order.indexOf(plain(m.getName().substring(3)));
            return at < 0 ? order.size() : at;
        }).thenComparing(Method::getName));
        return getters;
    }

    private static String plain(String name) {
        return name.replace(" ", "").toLowerCase();
    }

    private static Method method(Class<?> cls, String name, Class<?> parameter) {
        try {
            return cls.getMethod(name, parameter);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Shows objects by their titles. */
    private static class TitleRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean selected, boolean focused) {
            Object shown = value instanceof NakedObject ? ((NakedObject) value).title().toString() : value;
            if ("".equals(shown))
                shown = BLANK; // keeps an untitled object's row as tall as the others
            return super.getListCellRendererComponent(list, shown, index, selected, focused);
        }
    }
}
