/*
 * A generic yes/no predicate with three reusable forms. SetFilter matches one value or members of
 * a set. FilterChain first asks an optional parent filter and then its own filterImpl.
 * FilterCombine joins two filters with OP_AND or OP_OR.
 */
package ru.fenrebex.utils;

import java.util.Set;

public interface Filter<P> {
    boolean filter(P p);

    public static class SetFilter<P> implements Filter<P>{
        private Set<P> values;
        private P value;

        public SetFilter(P value) {
            this.value = value;
        }

        public SetFilter(Set<P> values) {
            this.values = values;
        }

        @Override
        public boolean filter(P o) {
            // The single-value constructor leaves values null and the set constructor leaves value
            // null, so the non-null field decides which test runs.
            return value == null ? values.contains(o) : value.equals(o);
        }
    }


    /**
     * Being declared inside an interface makes this class implicitly public and static.
     */
    abstract class FilterChain<P> implements Filter<P> {
        private Filter<P> filter;

        protected FilterChain(Filter<P> filter) {
            this.filter = filter;
        }

        public boolean filter(P o) {
            // A null parent accepts everything. filterImpl runs only when the parent accepts,
            // because && short-circuits.
            return (filter == null || filter.filter(o)) && filterImpl(o);
        }

        protected abstract boolean filterImpl(P o);
    }

    public static class FilterCombine<P> implements Filter<P> {
        private Filter<P> f1, f2;
        private CombineOperation op;

        public FilterCombine(Filter<P> f1, Filter<P> f2, CombineOperation op) {
            this.f1 = f1;
            this.f2 = f2;
            this.op = op;
        }

        @Override
        public boolean filter(P o) {
            return op.operate(o, f1, f2);
        }

        /**
         * The operation interface is private, so code outside Filter can only pass OP_AND or
         * OP_OR.
         */
        private interface CombineOperation {
            <T> boolean operate(T p, Filter<T> f1, Filter<T> f2);
        }

        public final static CombineOperation OP_AND = new CombineOperation() {
            @Override
            public <T> boolean operate(T p, Filter<T> f1, Filter<T> f2) {
                // f2 is consulted only when f1 accepts. In OP_OR below, f2 is consulted only when
                // f1 rejects.
                return f1.filter(p) && f2.filter(p);
            }
        };

        public final static CombineOperation OP_OR = new CombineOperation() {
            @Override
            public <T> boolean operate(T p, Filter<T> f1, Filter<T> f2) {
                return f1.filter(p) || f2.filter(p);
            }
        };
    }

}
