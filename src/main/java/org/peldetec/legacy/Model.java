/*
 * Loads a fixed-shape transformer whose weights are stored as signed bytes with per-row float
 * scales, and runs it one token at a time to produce a chat reply. The constructor checks the
 * header against one supported configuration, reads the tokenizer, embedding, per-layer weights
 * and final norm in that order, and precomputes rotary tables. forward advances a shared position
 * and writes into per-layer key/value caches, so calls must run in sequence from position 0, which
 * reset restores. generate feeds the prompt through forward, then uses sample to pick tokens until
 * a stop condition. Every working buffer is a field, so one instance cannot serve two threads at
 * once.
 */
package org.peldetec.legacy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Random;

public final class Model {
    /**
     * text is the full reply decoded so far, not only the newest piece.
     */
    public interface Listener { void progress(String text, int generatedTokens); }

    /**
     * A weight's value is weights[row*columns+col] * scales[row]. The stream holds all the row
     * scales first, then the bytes in row-major order.
     */
    private static final class Matrix {
        final int rows, columns;
        final byte[] weights;
        final float[] scales;
        Matrix(DataInputStream in, int rows, int columns) throws IOException {
            this.rows = rows; this.columns = columns;
            scales = readFloats(in, rows);
            weights = new byte[rows * columns];
            in.readFully(weights);
        }
        void multiply(float[] input, float[] output) {
            for (int row = 0; row < rows; row++) {
                final int base = row * columns; float sum = 0f;
                for (int col = 0; col < columns; col++) sum += weights[base + col] * input[col];
                // Each byte is summed as a signed value from -128 to 127, and the row scale is
                // applied once, after summing.
                output[row] = sum * scales[row];
            }
        }
        /**
         * Dequantizes a single row; used as the embedding lookup, where the row index is the token
         * id.
         */
        void row(int token, float[] output) {
            final int base = token * columns; final float scale = scales[token];
            for (int col = 0; col < columns; col++) output[col] = weights[base + col] * scale;
        }
    }

    /**
     * An inner class because it reads dim, kvDim, hidden and context from the enclosing Model,
     * which must already be assigned when the blocks are built.
     */
    private final class Layer {
        final float[] inputNorm; final Matrix wq, wk, wv, wo;
        final float[] postNorm; final Matrix wg, wu, wd;
        final float[] keys, values;
        Layer(DataInputStream in) throws IOException {
            inputNorm = readFloats(in, dim); wq = new Matrix(in, dim, dim);
            wk = new Matrix(in, kvDim, dim); wv = new Matrix(in, kvDim, dim);
            wo = new Matrix(in, dim, dim); postNorm = readFloats(in, dim);
            wg = new Matrix(in, hidden, dim); wu = new Matrix(in, hidden, dim);
            wd = new Matrix(in, dim, hidden);
            // Per-layer key/value cache: slot p holds kvDim floats starting at p*kvDim.
            keys = new float[context * kvDim]; values = new float[context * kvDim];
        }
    }

    private final int dim, hidden, layers, heads, kvHeads, headSize, vocab, kvDim;
    public final int context;
    private final float epsilon;
    public final Tokenizer tokenizer;
    private final Matrix embedding;
    private final Layer[] blocks;
    private final float[] finalNorm, residual, normed, query, key, value, attended, projected;
    private final float[] gate, up, scores, logits, ropeCosine, ropeSine;
    /**
     * The next cache slot to fill, which is also the row used in the rotary tables.
     */
    private int position;

    public Model(InputStream stream, int requestedContext) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream, 32768));
        if (in.readInt() != 0x42524A31) throw new IOException("Not a BRJ1 model");
        dim=in.readInt(); hidden=in.readInt(); layers=in.readInt(); heads=in.readInt();
        kvHeads=in.readInt(); headSize=in.readInt(); vocab=in.readInt();
        int trainedContext=in.readInt(); int tokenizerKind=in.readInt();
        epsilon=in.readFloat(); float rope=in.readFloat();
        // Only this exact shape is accepted. With it, kvDim is 2*64 = 128, and each key/value head
        // serves heads/kvHeads = 2 query heads.
        if (dim != 256 || hidden != 704 || layers != 12 || heads != 4 || kvHeads != 2
                || headSize != 64 || vocab != 4096 || tokenizerKind != 9 || trainedContext != 1024
                || epsilon <= 0f || rope <= 0f)
            throw new IOException("Unsupported model configuration");
        // The requested context bounds the caches and rotary tables; it can be smaller than the
        // trained 1024, as with ChatActivity's 128.
        if (requestedContext < 1 || requestedContext > trainedContext)
            throw new IOException("Context must be between 1 and " + trainedContext);
        context=requestedContext; kvDim=kvHeads*headSize;
        tokenizer=new Tokenizer(in, vocab, tokenizerKind);
        embedding=new Matrix(in, vocab, dim); blocks=new Layer[layers];
        for (int i=0; i<layers; i++) blocks[i]=new Layer(in);
        finalNorm=readFloats(in, dim);
        // Reading one more byte confirms the stream ends right after the final norm, rejecting
        // files with leftover data.
        if (in.read() != -1) throw new IOException("Unexpected trailing model data");
        residual=new float[dim]; normed=new float[dim]; query=new float[dim];
        key=new float[kvDim]; value=new float[kvDim]; attended=new float[dim];
        projected=new float[dim]; gate=new float[hidden]; up=new float[hidden];
        scores=new float[context]; logits=new float[vocab];
        // Holds context*headSize/2 entries per table, for example 128*32 = 4096. The phase is p /
        // rope^(2i/headSize), so for i = 0 the phase equals the position.
        ropeCosine=new float[context*headSize/2]; ropeSine=new float[ropeCosine.length];
        for (int p=0; p<context; p++) for (int i=0; i<headSize/2; i++) {
            double phase=p/Math.pow(rope, 2.0*i/headSize);
            ropeCosine[p*headSize/2+i]=(float)Math.cos(phase);
            ropeSine[p*headSize/2+i]=(float)Math.sin(phase);
        }
    }

    private static float[] readFloats(DataInputStream in, int count) throws IOException {
        // Checked between arrays so an interrupted loader stops early. InterruptedIOException is
        // an IOException, so callers see an ordinary load failure.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Model loading cancelled");
        float[] values=new float[count]; for (int i=0; i<count; i++) values[i]=in.readFloat(); return values;
    }

    public void reset() { position=0; }

    /**
     * Computes output = input * weights / sqrt(mean square + epsilon); a positive epsilon keeps
     * the divisor above zero even for an all-zero input.
     */
    private void rmsNorm(float[] input, float[] weights, float[] output) {
        float sum=0f; for (int i=0; i<dim; i++) sum+=input[i]*input[i];
        float scale=(float)(1.0/Math.sqrt(sum/dim+epsilon));
        for (int i=0; i<dim; i++) output[i]=input[i]*scale*weights[i];
    }

    /**
     * Rotates each pair (i, i+half) within every head by the angle for the current position. Keys
     * are rotated before caching, so the cached keys already carry their positions.
     */
    private void applyRope(float[] values, int headCount) {
        int half=headSize/2, pos=position*half;
        for (int h=0; h<headCount; h++) {
            int base=h*headSize;
            for (int i=0; i<half; i++) {
                float left=values[base+i], right=values[base+i+half];
                float cosine=ropeCosine[pos+i], sine=ropeSine[pos+i];
                values[base+i]=left*cosine-right*sine;
                values[base+i+half]=left*sine+right*cosine;
            }
        }
    }

    public float[] forward(int token) throws InterruptedException {
        if (position >= context) throw new IllegalStateException("Context is full");
        if (token < 0 || token >= vocab) throw new IllegalArgumentException("Invalid token");
        embedding.row(token, residual);
        // With 4 heads over 2 kv heads, heads 0 and 1 read kvOffset 0 and heads 2 and 3 read
        // kvOffset 64.
        int queriesPerKv=heads/kvHeads;
        for (int l=0; l<layers; l++) {
            // Interrupts are checked once per layer. The next generate call resets position, so a
            // cancelled pass leaves nothing behind.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            Layer block=blocks[l]; rmsNorm(residual, block.inputNorm, normed);
            block.wq.multiply(normed, query); block.wk.multiply(normed, key);
            block.wv.multiply(normed, value); applyRope(query, heads); applyRope(key, kvHeads);
            System.arraycopy(key, 0, block.keys, position*kvDim, kvDim);
            System.arraycopy(value, 0, block.values, position*kvDim, kvDim);
            for (int head=0; head<heads; head++) {
                int queryOffset=head*headSize, kvOffset=(head/queriesPerKv)*headSize;
                // Softmax over positions 0 through position only. Subtracting the maximum before
                // exp keeps every term at or below 1, so the sums cannot overflow.
                float maximum=-Float.MAX_VALUE;
                for (int p=0; p<=position; p++) {
                    float dot=0f; int base=p*kvDim+kvOffset;
                    for (int i=0; i<headSize; i++)
                        dot+=query[queryOffset+i]*block.keys[base+i];
                    scores[p]=dot/(float)Math.sqrt(headSize);
                    if (scores[p] > maximum) maximum=scores[p];
                }
                float denominator=0f;
                for (int p=0; p<=position; p++) {
                    scores[p]=(float)Math.exp(scores[p]-maximum);
                    denominator+=scores[p];
                }
                for (int i=0; i<headSize; i++) attended[queryOffset+i]=0f;
                for (int p=0; p<=position; p++) {
                    float weight=scores[p]/denominator; int base=p*kvDim+kvOffset;
                    for (int i=0; i<headSize; i++)
                        attended[queryOffset+i]+=weight*block.values[base+i];
                }
            }
            block.wo.multiply(attended, projected);
            // The attention output is added back into the residual stream; the feed-forward output
            // is added the same way below.
            for (int i=0; i<dim; i++) residual[i]+=projected[i];
            rmsNorm(residual, block.postNorm, normed);
            block.wg.multiply(normed, gate); block.wu.multiply(normed, up);
            for (int i=0; i<hidden; i++)
                gate[i]=(float)(gate[i] / (1.0 + Math.exp(-gate[i]))) * up[i];
            block.wd.multiply(gate, projected);
            for (int i=0; i<dim; i++) residual[i]+=projected[i];
        }
        // The embedding matrix doubles as the output projection, so logits[t] is the dot product
        // of row t with normed, times scales[t].
        rmsNorm(residual, finalNorm, normed); embedding.multiply(normed, logits);
        // Returns the shared logits array, which the next call overwrites.
        position++; return logits;
    }

    public String generate(String user, int newTokens, Listener listener) throws IOException, InterruptedException {
        int[] prompt=tokenizer.encode("User: " + user + "\nAssistant:");
        // For example, context 128 with 32 new tokens allows prompts of at most 96 tokens.
        if (newTokens < 1 || prompt.length + newTokens > context)
            throw new IOException("Message too long: " + prompt.length + " tokens; maximum "
                    + (context - newTokens) + ". Shorten it.");
        reset(); float[] current=null;
        // current ends up holding the logits after the last prompt token.
        for (int token : prompt) current=forward(token);
        int[] generated=new int[newTokens]; int count=0; String output="";
        Random random=new Random(); boolean[] seen=new boolean[vocab];
        // seen marks prompt and reply tokens so that sample can penalize repeats.
        for (int token : prompt) seen[token]=true;
        for (int i=0; i<newTokens; i++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            int next=sample(current, seen, random);
            // tokens 0, 4 and 8 end the reply
            if (next==0 || next==4 || next==8) break;
            seen[next]=true; generated[count++]=next;
            // The whole generated sequence is decoded again at every step instead of appending one
            // token's text.
            output=tokenizer.decode(generated, count);
            boolean done=false;
            // Each marker that is found truncates the output, so the earliest marker present
            // becomes the cut point.
            for (String stop : new String[]{"\nUser:", "\nAssistant:", "\nSystem:"}) {
                int found=output.indexOf(stop);
                if (found>=0) { output=output.substring(0, found); done=true; }
            }
            if (listener != null) listener.progress(output, count);
            // Stopping before forward on the last token keeps the positions within prompt.length +
            // newTokens, the bound checked above.
            if (done || i+1==newTokens) break;
            current=forward(next);
        }
        return output.trim();
    }

    private int sample(float[] input, boolean[] seen, Random random) {
        // The 40 best candidates are kept sorted in descending order by insertion.
        final int topK=40; int[] bestTokens=new int[topK]; float[] bestLogits=new float[topK];
        for (int i=0; i<topK; i++) bestLogits[i]=-Float.MAX_VALUE;
        for (int token=0; token<vocab; token++) {
            // special tokens 1..8 are skipped, except 4 and 8
            if (token > 0 && token < 9 && token != 4 && token != 8) continue;
            float value=input[token];
            // This repeat penalty lowers a seen token's logit either way: 2.3 becomes 2.0, and
            // -1.15 becomes -1.3225. Dividing by 0.8 then sharpens the distribution, so 2.0
            // becomes 2.5.
            if (seen[token]) value = value < 0f ? value * 1.15f : value / 1.15f;
            value/=0.8f;
            // A candidate that is not above the smallest kept value can never enter the list.
            if (value <= bestLogits[topK-1]) continue;
            int j=topK-1;
            while (j>0 && value>bestLogits[j-1]) {
                bestLogits[j]=bestLogits[j-1]; bestTokens[j]=bestTokens[j-1]; j--;
            }
            bestLogits[j]=value; bestTokens[j]=token;
        }
        float maximum=bestLogits[0], sum=0f;
        // Unfilled slots still hold -Float.MAX_VALUE and exponentiate to 0, so they are never
        // drawn.
        for (int i=0; i<topK; i++) { bestLogits[i]=(float)Math.exp(bestLogits[i]-maximum); sum+=bestLogits[i]; }
        // Draws uniformly in [0, sum), then subtracts each weight in turn until the draw falls to
        // zero or below.
        float draw=random.nextFloat()*sum;
        for (int i=0; i<topK; i++) {
            draw-=bestLogits[i];
            if (draw<=0f) return bestTokens[i];
        }
        // Reached only when float rounding leaves the draw above zero after the last weight.
        return bestTokens[0];
    }
}
