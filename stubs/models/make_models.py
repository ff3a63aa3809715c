#!/usr/bin/env python3
"""Stand-in models, not the real ones (which can't be had): writes a tiny encoder and sponsor head
as ONNX files that ONNX Runtime really runs, plus a CMVN json and a head meta json. The encoder
averages the 560 LFR features into 4 channels; the head turns that loudness into a sponsor
probability (loud audio reads as sponsor), the other categories stay near zero.
Run: python3 stubs/models/make_models.py  (writes next to this file; needs no packages)."""
import json, os, struct

def varint(n):
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        out += bytes([b | (0x80 if n else 0)])
        if not n:
            return out

def field(num, kind, payload):
    if kind == 0:
        return varint(num << 3) + varint(payload)
    return varint(num << 3 | 2) + varint(len(payload)) + payload

def s(num, text):
    return field(num, 2, text.encode())

def value_info(name, dims):
    shape = b"".join(field(1, 2, s(2, d) if isinstance(d, str) else field(1, 0, d)) for d in dims)
    tensor = field(1, 0, 1) + field(2, 2, shape)  # elem_type FLOAT
    return s(1, name) + field(2, 2, field(1, 2, tensor))

def initializer(name, dims, values):
    return b"".join(field(1, 0, d) for d in dims) + field(2, 0, 1) + s(8, name) + \
        field(9, 2, struct.pack("<%df" % len(values), *values))

def node(inputs, outputs, op):
    return b"".join(s(1, i) for i in inputs) + b"".join(s(2, o) for o in outputs) + s(4, op)

def model(nodes, inits, inp, out):
    graph = b"".join(field(1, 2, n) for n in nodes) + s(2, "standin") + \
        b"".join(field(5, 2, t) for t in inits) + field(11, 2, inp) + field(12, 2, out)
    return field(1, 0, 7) + s(2, "make_models.py") + field(7, 2, graph) + field(8, 2, s(1, "") + field(2, 0, 13))

here = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(here, "sensevoice_encoder.onnx"), "wb") as f:
    f.write(model([node(["speech", "w"], ["encoder_out"], "MatMul")],
                  [initializer("w", [560, 4], [1.0 / 560] * 2240)],
                  value_info("speech", [1, "T", 560]), value_info("encoder_out", [1, "T", 4])))
# Sponsor logit = 2 * mean(normalized loudness); selfpromo and interaction get a fixed -8.
weights = []
for row in range(4):
    weights += [0.5, 0.0, 0.0]
with open(os.path.join(here, "sponsor_head.onnx"), "wb") as f:
    f.write(model([node(["encoder_out", "wh"], ["logits0"], "MatMul"),
                   node(["logits0", "bh"], ["logits"], "Add"),
                   node(["logits"], ["frame_probs"], "Sigmoid")],
                  [initializer("wh", [4, 3], weights), initializer("bh", [3], [0.0, -8.0, -8.0])],
                  value_info("encoder_out", [1, "T", 4]), value_info("frame_probs", [1, "T", 3])))
# Mean log-mel energy of noise at 1% of full scale is about 14.9, at 30% about 21.7: centre on 18.3.
with open(os.path.join(here, "sensevoice_cmvn.json"), "w") as f:
    json.dump({"means": [-18.3] * 560, "vars": [1.0] * 560}, f)
with open(os.path.join(here, "sponsor_head_meta.json"), "w") as f:
    json.dump({"model_version": "standin-1", "arch": "standin-linear", "hz": 100.0 / 6,
               "step_sec": 0.06, "recommended_threshold": 0.5}, f)
