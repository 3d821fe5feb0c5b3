/*
 * An ordered chain of XML stages: processors and canonicalization transforms. Each new stage takes
 * this pipe as parent, its list position as index and the pipe's trace, and starts inactive. Input
 * enters stage 0, and each stage hands its output back through setStageInput to feed the next
 * stage. The last stage's output collects in the output buffer. When tracing, a summary of each
 * stage's recorded input and the final output is written after each complete input.
 */
package LanveZa;

import java.util.Vector;

class TransformPipeline extends XmlComponent implements XmlPipe {
    protected Vector stages = new Vector();
    protected StringEditor output = new StringEditor();

    TransformPipeline() {
        this.initialize();
    }

    public int getStageCount() {
        return this.stages.size();
    }

    /**
     * The stage is added first and fetched back from the end of the list, so its index equals its
     * position. Tracing is switched on only when the pipe has a trace.
     */
    public void addProcessor(String name, int mode) {
        this.stages.add(new XmlProcessor(null, new Object()));
        XmlProcessor proc = (XmlProcessor) this.stages.get(this.stages
                .size() - 1);
        proc.setParent((XmlComponent) this);
        proc.setTrace(this.getTrace());
        proc.setIndex(this.stages.size() - 1);
        proc.setActive(false);
        proc.setMode(mode);
        proc.setName(name);
        if (proc.getTrace() != null) {
            proc.setTracing(true);
        }
    }

    public void addTransform(String algorithm, String data) {
        this.stages.add(new XmlTransform(this, new Object()));
        XmlTransform transform = (XmlTransform) this.stages.get(this.stages
                .size() - 1);
        transform.setParent((XmlComponent) this);
        transform.setTrace(this.getTrace());
        transform.setIndex(this.stages.size() - 1);
        transform.setActive(false);
        transform.setData(data);
        transform.setTransformType(this.getTransformType(algorithm));
        if (transform.getTrace() != null) {
            transform.setTracing(true);
        }
    }

    @Override
    public void reset() {
        this.stages.clear();
        this.output.clear();
    }

    /**
     * Streaming input for stage 0. The summary is written only with the last chunk. The output
     * buffer is not cleared here, unlike setInput.
     */
    public void setFirstInput(String text, boolean last) {
        if (this.stages.size() > 0) {
            ((XmlProcessor) this.stages.get(0)).write(text,
                    last);
        }
        if (last) {
            this.writeSummary();
        }
    }

    /**
     * Clears earlier output, then gives stage 0 the whole text at once. With no stages the output
     * stays empty.
     */
    public void setInput(String text) {
        this.output.clear();
        if (this.stages.size() > 0) {
            XmlProcessor sa = (XmlProcessor) this.stages.get(0);
            sa.setText(text);
            sa.process();
        }
        this.writeSummary();
    }

    public String getOutput() {
        return this.output.getText();
    }

    /**
     * index is the stage that produced text. For three stages, index 1 feeds stage 2, and index 2
     * appends to the output buffer.
     */
    public void setStageInput(int index, String text) {
        if (index < this.getStageCount() - 1) {
            ((XmlProcessor) this.stages.get(index + 1)).write(text, false);
        } else {
            this.output.append(text);
        }
    }

    /**
     * Sends the next stage an empty chunk with last set to true; the last stage has no next stage,
     * so nothing happens.
     */
    public void resetStage(int index) {
        if (index < this.getStageCount() - 1) {
            ((XmlProcessor) this.stages.get(index + 1)).write("", true);
        }
    }

    /**
     * Names are matched without regard to case. For example, "c14n11_comments" gives 5, and an
     * unknown name throws ArchiveException 602 naming it.
     */
    private int getTransformType(String algorithm) {
        int res = -1;
        StringEditor sb = new StringEditor();

        sb.setText(algorithm);
        if (sb.equalsIgnoreCase("EXC_C14N")) {
            res = 2;
        } else if (sb.equalsIgnoreCase("EXC_C14N_COMMENTS")) {
            res = 3;
        } else if (sb.equalsIgnoreCase("C14N")) {
            res = 0;
        } else if (sb.equalsIgnoreCase("C14N_COMMENTS")) {
            res = 1;
        } else if (sb.equalsIgnoreCase("C14N11")) {
            res = 4;
        } else if (sb.equalsIgnoreCase("C14N11_COMMENTS")) {
            res = 5;
        } else {
            StringEditor msg = new StringEditor();
            msg.setText("The transform method '{0}' is not supported.");
            msg.replace("{0}", algorithm);
            throw new ArchiveException(602, msg.getText());
        }

        return res;
    }

    /**
     * Each stage's recorded input is cleared after tracing it, so the next summary shows only new
     * input.
     */
    protected void writeSummary() {
        if (this.getTrace() == null) {
            return;
        }

        this.trace(this.format("The pipe contains {0} xml processors.",
                this.stages.size()));
        for (int i = 0; i < this.stages.size(); ++i) {
            XmlProcessor proc = (XmlProcessor) this.stages.get(i);
            this.trace(this.format("\r\nInput for processor {0}:", i));
            this.trace(proc.getRecordedInput());
            proc.setRecordedInput("");
        }

        this.trace("\r\nOutput for the last processor:");
        this.trace(this.output.getText());
    }
}
